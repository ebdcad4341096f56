// Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes (play-services-location).
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
	/**
	 * Does not extend CommonStatusCodes, unlike the real class.
	 */
	public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
