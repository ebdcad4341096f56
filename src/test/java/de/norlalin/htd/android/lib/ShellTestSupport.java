package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh database and context per test, the host started from a launch intent, and waiting for
 * work that ends on the main looper.
 */
final class ShellTestSupport {

    static DatabaseHelper freshDatabase() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((DatabaseHelper) field.get(null)).close();
            field.set(null, null);
        }
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Starts the host; returns the splash it asked for (request 1). */
    static ShadowActivity.IntentForResult startHost(Intent launch, HTDActivity[] host) {
        host[0] = Robolectric.buildActivity(HTDActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult splash = shadowOf(host[0]).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(1, splash.requestCode);
        return splash;
    }

    static Fragment shown(HTDActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }
}
