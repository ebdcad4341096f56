package de.norlalin.htd.android.lib;

import android.content.Intent;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After the splash the host shows the page the launch intent asks for; pages are reached by id and
 * the back key goes to the fragment that registered for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLaunchTest {

    private final HTDActivity[] host = new HTDActivity[1];

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
    }

    private void launch(Intent intent) {
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(intent, host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
    }

    @Test
    public void startWithFragment_showsThatPage() {
        launch(new Intent().putExtra("startWithFragment", 6));
        assertTrue(ShellTestSupport.shown(host[0]) instanceof NewsListFragment);
    }

    @Test
    public void externalConnector_showsThePageOfItsStartFunction() {
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(3);
        launch(new Intent().putExtra("EXTERNAL_CONNECTOR", connector));
        assertTrue(ShellTestSupport.shown(host[0]) instanceof FavoritesFragment);
    }

    @Test
    public void pageId_navigates_backGoesToTheRegisteredFragmentFirst() {
        launch(new Intent());
        host[0].setBackStackMode(R.id.btn_Favoriten);
        FavoritesFragment favorites = (FavoritesFragment) ShellTestSupport.shown(host[0]);

        final int[] calls = {0};
        host[0].addBackListener(new FavoritesFragment() {
            @Override
            public void handleBackPressed() {
                calls[0]++;
            }
        });
        host[0].onBackPressed();
        assertEquals(1, calls[0]);
        assertEquals(favorites, ShellTestSupport.shown(host[0]));

        host[0].removeBackListener();
        host[0].onBackPressed();
        assertTrue(ShellTestSupport.shown(host[0]) instanceof MainMenuFragment);
    }
}
