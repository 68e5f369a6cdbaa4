package com.google.android.gms.location;

// Stands in for Play services' LocationRequest: the update interval and priority that LocationClient asks for.
public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval = 60 * 60 * 1000;
	private long mFastestInterval = mInterval / 6;
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}
}
