/*
 * Stand-in for com.google.android.gms.location.LocationCallback (Play services location), not the
 * real library. services/ComingHomeService overrides onLocationResult; FusedLocationProviderClient
 * (stand-in) calls it with each location the platform's LocationManager reports.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

	public void onLocationResult(LocationResult locationResult) {
	}
}
