/*
 * Stand-in for com.google.android.gms.location.LocationSettingsRequest (Play services location),
 * not the real library. Carries the requests views/SettingsFragment wants checked.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

	final List<LocationRequest> requests;

	private LocationSettingsRequest(List<LocationRequest> requests) {
		this.requests = requests;
	}

	public static final class Builder {
		private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

		public Builder() {
		}

		public Builder addLocationRequest(LocationRequest request) {
			requests.add(request);
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest(new ArrayList<LocationRequest>(requests));
		}
	}
}
