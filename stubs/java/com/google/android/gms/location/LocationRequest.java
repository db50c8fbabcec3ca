/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Play services location), not the
 * real library. It only carries what services/ComingHomeService and views/SettingsFragment set;
 * FusedLocationProviderClient (stand-in) turns the intervals and the displacement into a platform
 * LocationManager request. The priority is kept but every platform provider is asked either way.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 3600000L;
	long fastestInterval = 600000L;
	float smallestDisplacement = 0f;
	long expirationDuration = Long.MAX_VALUE;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		this.expirationDuration = millis;
		return this;
	}
}
