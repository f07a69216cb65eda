package com.google.android.gms.location;

// Stand-in for Play services' GeofencingRequest: the fences to add and the initial trigger.

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
	public static final int INITIAL_TRIGGER_ENTER = 1;

	final List<Geofence> geofences = new ArrayList<Geofence>();
	int initialTrigger;

	public static class Builder {
		private final GeofencingRequest request = new GeofencingRequest();

		public Builder setInitialTrigger(int initialTrigger) {
			request.initialTrigger = initialTrigger;
			return this;
		}

		public Builder addGeofences(List<Geofence> geofences) {
			request.geofences.addAll(geofences);
			return this;
		}

		/**
		 * An empty request is built here, where Play services throws when no geofence was added.
		 */
		public GeofencingRequest build() {
			return request;
		}
	}
}
