package de.norlalin.htd.android.lib;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the region list with its groups, search and GPS hits, picking a region (download, or switch to offline
 * data), deleting a region's offline data, and the server's error answers.
 */
public class JobCoreRegionTest extends JobTestSupport {

    private int activeRegion() {
        // Returns -1 when no region is stored.
        return PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
    }

    @Test
    public void groupRow_pick_switchBack_deleteOfflineData() throws Exception {
        startApp();
        go(R.id.btn_Regionen);
        // the active region stays on top, the others stand in their groups
        assertEquals(3, list().getCount());
        clickText("Stadtverkehr");
        assertTrue(shown() instanceof RegionSelectionFragment);
        assertEquals(3, list().getCount());

        clickText("Stadtverkehr Talheim");
        await(() -> shown() instanceof MainMenuFragment);
        assertEquals(TALHEIM, activeRegion());
        // The downloaded data are kept; the switch back and the delete below depend on that.
        assertTrue(db.getOrgEntry(TALHEIM).isDataOfflineAvailable());

        // back to the first region: its data are offline, no download
        go(R.id.btn_Regionen);
        clickText("Verbünde");
        clickText("Verkehrsverbund Mittelland");
        await(() -> shown() instanceof MainMenuFragment);
        assertEquals(REGION, activeRegion());

        go(R.id.btn_Regionen);
        clickText("Stadtverkehr");
        ListView regions = list();
        // The row is found by its org id instead of an assumed position in the group; every
        // matching row gets a long-press.
        for (int i = 0; i < regions.getCount(); i++) {
            if (((OrgListEntry) regions.getItemAtPosition(i)).getOrgId() == TALHEIM) {
                longClick(regions, i);
            }
        }
        clickText(host.getString(R.string.polish_command_delete));
        // Deleting clears the offline flag of that region.
        assertFalse(db.getOrgEntry(TALHEIM).isDataOfflineAvailable());
    }

    @Test
    public void searchAndGps_showTheirHits() throws Exception {
        startApp();
        go(R.id.btn_Regionen);
        type(R.id.frag_list_edittext, "Talheim");
        click(R.id.btn_suche);
        assertEquals(1, list().getCount());

        type(R.id.frag_list_edittext, "Nirgendwo");
        click(R.id.btn_suche);
        assertTrue(dialogText().contains(host.getString(R.string.noRegionFound)));
        dialog().dismiss();

        // The permission, the enabled GPS provider and a simulated fix at 52.61, 13.19 are all in
        // place before the localize button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.61);
        here.setLongitude(13.19);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        click(R.id.btnLocalizeOrt);
        await(() -> list().getCount() == 1);
        // Two more seconds of looper time, then the count is checked again, so later location work
        // must not replace the single hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, list().getCount());
        list().performItemClick(null, 0, 0);
        await(() -> shown() instanceof MainMenuFragment);
        // Picking the GPS hit makes region 6108 active.
        assertEquals(6108, activeRegion());

        // a search hit's long-press menu acts on that hit
        go(R.id.btn_Regionen);
        type(R.id.frag_list_edittext, "Talheim");
        click(R.id.btn_suche);
        // Long-press, then select, on the only search hit must act on that hit.
        longClick(list(), 0);
        clickText(host.getString(R.string.polish_command_select));
        await(() -> shown() instanceof MainMenuFragment);
        assertEquals(TALHEIM, activeRegion());
    }

    @Test
    public void serverErrors_areShown() throws Exception {
        startApp();
        server.register("generic.DownloadProzess", r -> {
            throw new StandInServer.Failure(1, "Region nicht lieferbar.");
        });
        go(R.id.btn_Regionen);
        clickText("Stadtverkehr");
        clickText("Stadtverkehr Talheim");
        assertTrue(dialogText().contains("Region nicht lieferbar."));
        // The failed download leaves the previously active region in place.
        assertEquals(REGION, activeRegion());

        // Registered while the first error dialog is still open; it takes effect for the search
        // that follows.
        server.register("generic.ListOrganisationProzess", r -> {
            throw new StandInServer.Failure(1, "Liste gesperrt.");
        });
        dialog().dismiss();
        go(R.id.btn_Regionen);
        type(R.id.frag_list_edittext, "Talheim");
        click(R.id.btn_suche);
        assertTrue(dialogText().contains("Liste gesperrt."));
    }
}
