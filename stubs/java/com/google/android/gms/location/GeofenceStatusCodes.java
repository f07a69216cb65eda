package com.google.android.gms.location;

// Stand-in for Play services' geofencing status codes.
public final class GeofenceStatusCodes {
	public static final int SUCCESS = 0;
	public static final int GEOFENCE_NOT_AVAILABLE = 1000;
	public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
	public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;
}
