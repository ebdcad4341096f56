/*
 * Runs the splash activity by hand. The host is built, its pending start-for-result intent is
 * taken from its shadow and used to build the splash, and once the splash finishes its result is
 * passed back to the host, which must then show the main menu. One test makes the update download
 * fail on the server and checks that the dialog holds the splash open until it is confirmed. The
 * other removes the network and stops the server, and expects no dialog at all.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, its error paths (the start itself: SrvStartTest): a failed update is shown by the splash and the app goes
 * on to the main menu once it is confirmed; without a network the failures are passed over.
 */
public class JobCoreStartTest extends JobTestSupport {

    private SplashActivity splash;
    private ShadowActivity.IntentForResult splashIntent;

    /**
     * Must run before backToHost, which needs the splash and splashIntent set here.
     */
    private void startSplash() {
        host = Robolectric.buildActivity(HTDActivity.class, launch(REGION)).setup().get();
        splashIntent = shadowOf(host).getNextStartedActivityForResult();
        splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();
    }

    private void backToHost() throws Exception {
        await(splash::isFinishing);
        // Robolectric does not deliver the splash's result on its own, so its result code and
        // intent are handed to receiveResult here.
        shadowOf(host).receiveResult(splashIntent.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void failedUpdate_isShown_thenTheMainMenu() throws Exception {
        server.register("generic.DownloadProzess", r -> {
            throw new StandInServer.Failure(1, "Wartungsarbeiten.");
        });
        startSplash();
        await(() -> dialog() != null);
        assertTrue(dialogText().contains("Wartungsarbeiten."));
        assertFalse(splash.isFinishing());
        click(android.R.id.button1);
        backToHost();
    }

    @Test
    public void offline_failuresArePassedOver() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        startSplash();
        backToHost();
        assertEquals(null, dialog());
    }
}
