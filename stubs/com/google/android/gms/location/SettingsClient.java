// Stand-in for com.google.android.gms.location.SettingsClient (play-services-location): the
// settings are satisfied when the GPS or the network provider of the LocationManager is on.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

	private final LocationManager manager;

	SettingsClient(LocationManager manager) {
		this.manager = manager;
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return new Task<LocationSettingsResponse>(new LocationSettingsResponse(), null);
		return new Task<LocationSettingsResponse>(null, new ApiException(CommonStatusCodes.RESOLUTION_REQUIRED));
	}
}
