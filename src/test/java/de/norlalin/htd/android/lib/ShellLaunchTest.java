package de.norlalin.htd.android.lib;

import android.content.Intent;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * After the splash the host shows the page the launch intent asks for; pages are reached by id and
 * the back key goes to the fragment that registered for it.
 */
public class ShellLaunchTest extends JobTestSupport {

    private Intent launch() {
        return new Intent(Intent.ACTION_MAIN).putExtra("setInitialKvp", REGION);
    }

    @Test
    public void startWithFragment_showsThatPage() throws Exception {
        startApp(launch().putExtra("startWithFragment", 6));
        assertTrue(shown() instanceof NewsListFragment);
    }

    @Test
    public void externalConnector_showsThePageOfItsStartFunction() throws Exception {
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(3);
        startApp(launch().putExtra("EXTERNAL_CONNECTOR", connector));
        assertTrue(shown() instanceof FavoritesFragment);
    }

    @Test
    public void pageId_navigates_backGoesToTheRegisteredFragmentFirst() throws Exception {
        startApp();
        FavoritesFragment favorites = (FavoritesFragment) go(R.id.btn_Favoriten);

        final int[] calls = {0};
        host.addBackListener(new FavoritesFragment() {
            @Override
            public void handleBackPressed() {
                calls[0]++;
            }
        });
        host.onBackPressed();
        assertEquals(1, calls[0]);
        assertSame(favorites, shown());

        host.removeBackListener();
        host.onBackPressed();
        assertTrue(shown() instanceof MainMenuFragment);
    }
}
