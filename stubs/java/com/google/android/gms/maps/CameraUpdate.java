/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Maps SDK), not the real library.
 * A camera move: a new target, a new zoom, or both (null / NaN keep the current one).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
