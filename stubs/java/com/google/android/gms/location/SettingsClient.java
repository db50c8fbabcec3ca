/*
 * Stand-in for com.google.android.gms.location.SettingsClient (Play services location), not the
 * real library. There is no Play services dialog to switch location on, so the check asks the
 * platform's LocationManager: with a GPS or network provider enabled it answers with a completed
 * task holding a LocationSettingsResponse; otherwise the task fails with an ApiException carrying
 * LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

	private final LocationManager locationManager;

	SettingsClient(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		if (isEnabled(LocationManager.GPS_PROVIDER) || isEnabled(LocationManager.NETWORK_PROVIDER)) {
			return Tasks.forResult(new LocationSettingsResponse());
		}
		return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
	}

	private boolean isEnabled(String provider) {
		try {
			return locationManager.isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
