/*
 * Reaches topseller tickets in two ways, each ending on the product-ready screen with its price.
 * In the first way, the test reloads the region's data from the account settings and grants
 * location access. It then opens the topseller page and feeds it a GPS position under
 * Robolectric's location manager. In the second way, the test hands the launch intent an
 * ExternalConnector with start function 71 and topseller number 3. That takes the app past the
 * catalogue directly.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import de.norlalin.htd.android.lib.pauswahl.TopsellerSelectionFragment;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: the topsellers of the stops near the device's position, and start function 71 (a topseller by number).
 */
public class JobPurchaseTopsellerTest extends JobTestSupport {

    @Test
    public void topsellersNearThePosition() throws Exception {
        startApp();
        // after "Daten aktualisieren" the catalogue loads the region once again, the topsellers show as before
        choose();
        go(R.id.btn_Home);
        openAccount();
        clickText(host.getString(R.string.item_other_settings));
        clickText(host.getString(R.string.menu_Daten_aktualisieren));
        go(R.id.btn_Home);
        // The permission and the enabled GPS provider are both set before the topseller page
        // opens.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        choose("Einzel- und Tagestickets", "Topseller");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.30);
        here.setLongitude(9.50);
        here.setTime(System.currentTimeMillis());
        // The position is delivered only after the page is open, and it is stamped with the
        // current time.
        shadowOf(manager).simulateLocation(here);
        // await() polls up to 500 times, 20 ms apart, running the main looper in between, and
        // fails with "timed out".
        await(() -> shown() instanceof TopsellerSelectionFragment);
        // The list shows exactly two topsellers for this position.
        assertEquals(2, ((ListView) view(R.id.main_listview)).getCount());
        clickText("Einzelticket A Plus");
        assertEquals("3,80 EUR", price());
    }

    @Test
    public void startFunction71() throws Exception {
        ExternalConnector connector = connector(71);
        connector.setTopseller(3);
        // The connector travels as the "EXTERNAL_CONNECTOR" extra next to the start region that
        // launch() sets.
        startApp(launch(REGION).putExtra("EXTERNAL_CONNECTOR", connector));
        assertEquals("3,80 EUR", price());
        assertEquals("Standard B", text(R.id.tv_param_area));
    }
}
