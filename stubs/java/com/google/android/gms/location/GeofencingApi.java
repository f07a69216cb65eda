package com.google.android.gms.location;

// Stand-in for Play services' geofencing: keeps the registered fences with their PendingIntent per
// application; when a fed location enters fences, it sends each PendingIntent once with the ENTER
// transition and the ids of the fences entered, which GeofencingEvent.fromIntent reads back.

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingApi {
	private static final String TAG = "GeofencingApi";

	private static class Registered {
		final Geofence fence;
		final PendingIntent intent;
		boolean inside;

		Registered(Geofence fence, PendingIntent intent) {
			this.fence = fence;
			this.intent = intent;
		}
	}

	private final Map<Context, List<Registered>> fences = new WeakHashMap<Context, List<Registered>>();

	private synchronized List<Registered> fences(Context app) {
		List<Registered> list = fences.get(app);
		if (list == null) {
			list = new ArrayList<Registered>();
			fences.put(app, list);
		}
		return list;
	}

	public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
			PendingIntent pendingIntent) {
		Context app = LocationServices.app(client.getContext());
		List<Registered> list = fences(app);
		List<Registered> added = new ArrayList<Registered>();
		for (Geofence fence : request.geofences) {
			// a fence with the request id of a registered one replaces it
			Iterator<Registered> it = list.iterator();
			while (it.hasNext()) {
				if (it.next().fence.getRequestId().equals(fence.getRequestId())) {
					it.remove();
				}
			}
			Registered r = new Registered(fence, pendingIntent);
			list.add(r);
			added.add(r);
		}
		// fences that already hold the device enter at once only with INITIAL_TRIGGER_ENTER
		Location last = LocationServices.FusedLocationApi.lastLocation(app);
		if (last != null) {
			check(app, added, last, request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER);
		}
		// Always SUCCESS, unlike Play services, which fails past 100 fences per app or when
		// location is off.
		return new PendingResult<Status>(new Status(GeofenceStatusCodes.SUCCESS));
	}

	void onLocation(Context app, Location location) {
		check(app, fences(app), location, true);
	}

	private void check(Context app, List<Registered> list, Location location, boolean notify) {
		Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<PendingIntent, ArrayList<String>>();
		for (Registered r : list) {
			boolean inside = r.fence.contains(location);
			// Only ENTER is sent; leaving a fence just clears inside, where Play services also
			// reports EXIT and DWELL transitions.
			if (inside && !r.inside && notify && r.fence.reports(Geofence.GEOFENCE_TRANSITION_ENTER)) {
				ArrayList<String> ids = entered.get(r.intent);
				if (ids == null) {
					ids = new ArrayList<String>();
					entered.put(r.intent, ids);
				}
				ids.add(r.fence.getRequestId());
			}
			r.inside = inside;
		}
		for (Map.Entry<PendingIntent, ArrayList<String>> e : entered.entrySet()) {
			Intent extras = new Intent();
			extras.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
			extras.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, e.getValue());
			try {
				e.getKey().send(app, 0, extras);
			} catch (PendingIntent.CanceledException ce) {
				Log.e(TAG, "geofence PendingIntent cancelled: " + ce.getMessage());
			}
		}
	}
}
