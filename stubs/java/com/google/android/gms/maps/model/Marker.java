/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Maps SDK), not the real library.
 * A marker on the stand-in map: it keeps its position and title and has the map redrawn when it
 * moves.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final String title;
	private final Runnable onChange;

	/** Made by GoogleMap.addMarker; onChange redraws the map. */
	public Marker(MarkerOptions options, Runnable onChange) {
		this.position = options.position;
		this.title = options.title;
		this.onChange = onChange;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		onChange.run();
	}

	public String getTitle() {
		return title;
	}
}
