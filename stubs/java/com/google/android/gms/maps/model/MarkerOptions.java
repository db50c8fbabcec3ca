/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Maps SDK), not the real library.
 * What GoogleMap.addMarker (stand-in) builds a Marker from.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
