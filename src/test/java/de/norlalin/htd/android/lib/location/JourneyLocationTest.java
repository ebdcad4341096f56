package de.norlalin.htd.android.lib.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import de.norlalin.htd.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current position set on the device reaches the app through LocationFetcher.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyLocationTest {

	@Test
	public void positionOfTheDeviceReachesTheListener() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
		activity.setTheme(R.style.AppTheme);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		final List<Location> received = new ArrayList<>();
		new LocationFetcher(activity).requestLocation(new LocationFetcher.LocationListener() {
			@Override
			public void onLocationReceived(Location location) {
				received.add(location);
			}
		});
		assertTrue(received.isEmpty());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.94);
		fix.setLongitude(6.96);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		assertEquals(6.96, received.get(0).getLongitude(), 1e-9);
		assertEquals(50.94, received.get(0).getLatitude(), 1e-9);
	}
}
