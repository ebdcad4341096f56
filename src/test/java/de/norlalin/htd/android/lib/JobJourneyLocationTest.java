/*
 * Tests the locate button of the departure monitor's stop input against Robolectric's location and
 * permission shadows. openStopInput grants or withholds fine location, switches both providers on
 * or off, and opens the stop input. Each test then sets a position or a grant and taps
 * btnLocalize. The three cases are a position that leads to departures, a permission asked for and
 * then granted, and providers switched off giving an error dialog.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import de.norlalin.htd.android.lib.hsm.HsmParamsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: the departure monitor's location button takes the position set on the device (Robolectric's
 * ShadowLocationManager, read through the location stand-in) and the stand-in answers for the nearest stop.
 */
public class JobJourneyLocationTest extends JobJourneySupport {

	LocationManager openStopInput(boolean on) throws Exception {
		startApp();
		// The permission is granted only when on is true, so the grant test sees the request on
		// its first tap.
		if (on) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		open(R.id.btn_auskunft_hsm);
		click(R.id.hsm_start_edittext);
		return manager;
	}

	@Test
	public void positionOfTheDeviceGivesTheDeparturesOfTheNearestStop() throws Exception {
		LocationManager manager = openStopInput(true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.2905);
		here.setLongitude(9.5190);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(here);

		click(R.id.btnLocalize);
		assertTrue(shown() instanceof HsmParamsFragment);
		assertEquals(host.getString(R.string.aktueller_Ort), text(R.id.hsm_start_edittext));
		click(R.id.hsm_suche_button);
		assertEquals(8, ((ListView) view(R.id.lv_hsm_result)).getCount());
		// paging goes on from the stop the departures leave from: the one nearest to the position
		click(R.id.btn_spaeter);
		assertEquals("Lindenau Messe", text(R.id.tv_haltestelle));
	}

	@Test
	public void theGrantAskedForOnTheFirstTapFetchesThePosition() throws Exception {
		LocationManager manager = openStopInput(false);
		// GPS is switched back on after openStopInput turned both providers off, so only the
		// permission is missing.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(here);
		click(R.id.btnLocalize);
		// The tap only requests the permission and stays on the stop input.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(shown() instanceof HsmParamsFragment);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The grant is delivered by calling the result callback directly with request code 1. The
		// position is fetched after that, and the params screen shows.
		host.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(shown() instanceof HsmParamsFragment);
	}

	@Test
	public void locationSwitchedOffGivesAMessage() throws Exception {
		// The permission is granted but both providers are off, so the tap ends in err_no_loc.
		openStopInput(false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		click(R.id.btnLocalize);
		assertTrue(dialogText().contains(host.getString(R.string.err_no_loc)));
	}
}
