package com.google.android.gms.location;

// Stand-in for Play services' Geofence: a circle with a request id and the transitions it reports.

import android.location.Location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;

	private String requestId;
	private double latitude;
	private double longitude;
	private float radius;
	private long expirationDuration;
	private int transitionTypes;

	public String getRequestId() {
		return requestId;
	}

	boolean contains(Location location) {
		float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
		return distance[0] <= radius;
	}

	boolean reports(int transition) {
		return (transitionTypes & transition) != 0;
	}

	public static class Builder {
		private final Geofence fence = new Geofence();

		public Builder setRequestId(String requestId) {
			fence.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			fence.latitude = latitude;
			fence.longitude = longitude;
			fence.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			fence.expirationDuration = millis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			fence.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Nothing is checked, unlike Play services, whose build() throws when the id, region,
		 * transitions or expiration are unset; fences here never expire.
		 */
		public Geofence build() {
			return fence;
		}
	}
}
