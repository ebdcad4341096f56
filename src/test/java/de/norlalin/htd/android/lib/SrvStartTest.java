/*
 * Checks what the start leaves behind after startApp() has run the splash and returned its result
 * to the host. It reads the stored active region, the region's database entry and the app title.
 * It also counts the organisation rows and checks the header colour and logo. StartProgram extends
 * this class and pictures each screen of the same start.
 */
package de.norlalin.htd.android.lib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the host runs the splash, which loads the region list and the start region's document from the
 * stand-in, and then shows the main menu with that region's configuration and logo.
 */
public class SrvStartTest extends JobTestSupport {

    @Test
    public void start_showsTheMainMenuWithTheRegionFromTheServer() throws Exception {
        startApp();

        assertTrue(shown() instanceof MainMenuFragment);
        assertTrue(((ListView) host.findViewById(R.id.main_listview)).getAdapter().getCount() > 0);
        // The region passed as "setInitialKvp" in the launch intent is stored under ACTIVE_KVP.
        assertEquals(REGION, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));
        KvpEntry region = db.getKvp(REGION);
        assertEquals("Verkehrsverbund Mittelland", region.getName());
        assertEquals("1.0.0", region.getVersion());
        assertEquals("Tickets Mittelland", AppConfig.getInstance(host).getMainTitle());
        // The region's document yields six organisation entries in the database.
        assertEquals(6, db.getOrgEntries(REGION).size());
        // The logo arrives after the menu is shown, so it is awaited rather than asserted at once.
        await(() -> ((ImageView) host.findViewById(R.id.region_Logo)).getDrawable() != null);
    }

    @Test
    public void firstStart_showsTheStartRegionsColourAndLogo() throws Exception {
        // Another start region, whose own colour replaces the default header background.
        startApp(launch(44));
        // The cast fails unless the header background is a plain colour drawable.
        assertEquals(Color.parseColor("#AD1457"), ((ColorDrawable) host.findViewById(R.id.header_title).getBackground()).getColor());
        await(() -> ((ImageView) host.findViewById(R.id.region_Logo)).getDrawable() != null);
    }
}
