/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play services
 * location), not the real library. There is no fused provider here: the client hands each request
 * on to the platform's android.location.LocationManager, registering one LocationListener per
 * platform provider (all but "passive"), so any location the platform reports reaches the
 * LocationCallback on the given Looper (the caller's, or the main one, when null).
 * The request's fastest interval and smallest displacement become the platform's minimum time and
 * distance between updates. Like the real client, it needs the location permission (the platform
 * throws SecurityException without it).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

	private final LocationManager locationManager;
	private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<LocationCallback, List<LocationListener>>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		// A callback that is already registered gets the new request in place of the old one.
		removeLocationUpdates(callback);
		if (looper == null) {
			looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		}
		List<LocationListener> registered = new ArrayList<LocationListener>();
		for (String provider : locationManager.getAllProviders()) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			locationManager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, listener, looper);
			registered.add(listener);
		}
		listeners.put(callback, registered);
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		List<LocationListener> registered = listeners.remove(callback);
		if (registered != null) {
			for (LocationListener listener : registered) {
				locationManager.removeUpdates(listener);
			}
		}
		return Tasks.forResult(null);
	}
}
