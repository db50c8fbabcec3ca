/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Maps SDK), not the real library.
 * The stand-in map draws no buttons; the flags are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	boolean myLocationButtonEnabled;
	boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
