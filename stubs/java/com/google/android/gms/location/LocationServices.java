package com.google.android.gms.location;

// Stand-in for Play services' location entry point: there is no location device here. Runs and
// tests hand a location in with feedLocation; fences and listeners are kept per application.

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	/**
	 * The device now is at this location: fused-location listeners get it, and each registered
	 * fence that it enters sends its PendingIntent with an ENTER event.
	 */
	public static void feedLocation(Context context, Location location) {
		Context app = app(context);
		FusedLocationApi.onLocation(app, location);
		GeofencingApi.onLocation(app, location);
	}

	static Context app(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}
}
