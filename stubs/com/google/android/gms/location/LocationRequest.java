// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location 16 API).
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * This is ignored here, as is setPriority; the real request keeps both.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
