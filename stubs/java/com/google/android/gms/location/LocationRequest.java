package com.google.android.gms.location;

// Stand-in for Play services' LocationRequest: the stand-in provider reports fed locations only,
// so priority and interval are just kept.
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority;
	private long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Negative intervals are kept here, unlike Play services, which throws
	 * IllegalArgumentException.
	 */
	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}
}
