/*
 * Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes (Play services
 * location), not the real library. RESOLUTION_REQUIRED comes from the real CommonStatusCodes.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

	/** Location is off and no dialog here can switch it on. */
	public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

	private LocationSettingsStatusCodes() {
	}
}
