/*
 * Stand-in for com.google.android.gms.location.LocationResult (Play services location), not the
 * real library. Holds the locations of one delivery, oldest first.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

	private final List<Location> locations;

	private LocationResult(List<Location> locations) {
		this.locations = Collections.unmodifiableList(new ArrayList<Location>(locations));
	}

	public static LocationResult create(List<Location> locations) {
		return new LocationResult(locations);
	}

	/** The newest location of this delivery, or null if there is none. */
	public Location getLastLocation() {
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}
}
