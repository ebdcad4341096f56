// Stand-in for com.google.android.gms.location.LocationServices (play-services-location): the
// clients answer from android.location.LocationManager instead of the Google Play services app.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(manager(activity));
	}

	public static SettingsClient getSettingsClient(Activity activity) {
		return new SettingsClient(manager(activity));
	}

	private static LocationManager manager(Activity activity) {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}
}
