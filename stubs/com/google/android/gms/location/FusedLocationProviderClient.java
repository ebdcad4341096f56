// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location):
// updates come from the GPS provider of android.location.LocationManager (the network provider
// when GPS is off); a last known position of that provider is delivered at once.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	private final LocationManager manager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

	FusedLocationProviderClient(LocationManager manager) {
		this.manager = manager;
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(callback, listener);
		// Only the interval reaches the LocationManager, with no minimum distance; priority and
		// fastest interval are dropped, unlike in the fused provider.
		manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
		Location last = manager.getLastKnownLocation(provider);
		// The callback runs synchronously before this call returns, whereas the real client
		// delivers results later on the looper.
		if (last != null)
			listener.onLocationChanged(last);
		return new Task<Void>(null, null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		manager.removeUpdates(listeners.remove(callback));
		return new Task<Void>(null, null);
	}
}
