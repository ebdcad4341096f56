package de.norlalin.htd.android.lib;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Pages are reached by id and the back key goes to the fragment that registered for it (the pages of the launch
 * intent: JobCoreStartFunctionTest).
 */
public class ShellLaunchTest extends JobTestSupport {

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
