package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

// Stands in for Play services' LocationClient, handing the work on to Android's own LocationManager.
public class LocationClient {

	private final LocationManager mLocationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;

	private final Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			mConnected = true;
			mCallbacks.onConnected(null);
		}
	};

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		// The failure listener is ignored, so onConnectionFailed is never called, unlike in Play
		// services.
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = connectionCallbacks;
	}

	public void connect() {
		mHandler.post(mConnect);
	}

	public void disconnect() {
		mHandler.removeCallbacks(mConnect);
		for (android.location.LocationListener listener : mListeners.values()) {
			mLocationManager.removeUpdates(listener);
		}
		mListeners.clear();
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * No connection check here or in the update methods; the real client throws
	 * IllegalStateException until connected.
	 */
	public Location getLastLocation() {
		Location last = null;
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		return last;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forward = mListeners.get(listener);
		if (forward == null) {
			forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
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
			mListeners.put(listener, forward);
		}
		// The passive provider only repeats the other providers' fixes, so it is left out.
		for (String provider : mLocationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				// Only the interval is passed on; priority and fastest interval are ignored,
				// unlike in Play services.
				mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}
}
