package com.google.android.gms.location;

// Stand-in for Play services' GeofencingEvent: reads back the extras that GeofencingApi puts on the
// registered PendingIntent when a fed location enters a fence.

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
	static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";

	private final int transition;
	private final List<Geofence> triggering = new ArrayList<Geofence>();

	private GeofencingEvent(Intent intent) {
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
		if (ids != null) {
			for (String id : ids) {
				triggering.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	// The stand-in service never fails, so an event carries no error.
	public boolean hasError() {
		return false;
	}

	public int getErrorCode() {
		return -1;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggering;
	}
}
