/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse (Play services location),
 * not the real library. SettingsClient (stand-in) hands it out when location is on.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

	LocationSettingsResponse() {
	}
}
