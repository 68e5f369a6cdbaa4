package com.google.android.gms.common;

import android.content.Context;

// Stands in for Play services' availability check: the stand-in LocationClient needs only Android's
// LocationManager, so the services are always available.
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
