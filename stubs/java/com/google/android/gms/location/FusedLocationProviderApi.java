package com.google.android.gms.location;

// Stand-in for Play services' fused location provider: it reports the locations fed in through
// LocationServices.feedLocation to the listeners of connected clients.

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderApi {

	private static class Request {
		final GoogleApiClient client;
		final LocationListener listener;

		Request(GoogleApiClient client, LocationListener listener) {
			this.client = client;
			this.listener = listener;
		}
	}

	private static class Updates {
		Location last;
		final List<Request> requests = new ArrayList<Request>();
	}

	private final Map<Context, Updates> updates = new WeakHashMap<Context, Updates>();

	private synchronized Updates updates(Context app) {
		Updates u = updates.get(app);
		if (u == null) {
			u = new Updates();
			updates.put(app, u);
		}
		return u;
	}

	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			LocationListener listener) {
		// The LocationRequest is ignored: every fed location reaches every listener, with none of
		// the interval or priority handling of Play services.
		Updates u = updates(LocationServices.app(client.getContext()));
		// a listener that asks again replaces its earlier request
		Iterator<Request> it = u.requests.iterator();
		while (it.hasNext()) {
			if (it.next().listener == listener) {
				it.remove();
			}
		}
		u.requests.add(new Request(client, listener));
		return new PendingResult<Status>(new Status(GeofenceStatusCodes.SUCCESS));
	}

	Location lastLocation(Context app) {
		return updates(app).last;
	}

	void onLocation(Context app, Location location) {
		Updates u = updates(app);
		u.last = location;
		List<LocationListener> toCall = new ArrayList<LocationListener>();
		Iterator<Request> it = u.requests.iterator();
		while (it.hasNext()) {
			Request r = it.next();
			// updates end with the client's connection
			if (r.client.isConnected()) {
				toCall.add(r.listener);
			} else {
				it.remove();
			}
		}
		for (LocationListener listener : toCall) {
			listener.onLocationChanged(location);
		}
	}
}
