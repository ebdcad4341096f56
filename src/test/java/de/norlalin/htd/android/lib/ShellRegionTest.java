package de.norlalin.htd.android.lib;

import android.widget.ListView;

import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Region selection: a search shows its hits (not the whole list), and a tap on a hit downloads
 * that region, makes it the active one and goes home.
 */
public class ShellRegionTest extends JobTestSupport {

    @Test
    public void searchHit_isDownloadedAndSelected() throws Exception {
        startApp();
        go(R.id.btn_Regionen);
        type(R.id.frag_list_edittext, "Talheim");
        click(R.id.btn_suche);

        final ListView list = (ListView) shown().getView().findViewById(R.id.main_listview);
        await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        await(() -> shown() instanceof MainMenuFragment);
        assertEquals(6097, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));
    }
}
