/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Maps SDK), not the real library.
 * The stand-in map needs no set-up; 0 is the success code.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
