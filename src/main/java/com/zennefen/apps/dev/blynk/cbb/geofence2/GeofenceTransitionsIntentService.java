/*
 * Handles geofence events that Play services delivers through the PendingIntent built in
 * RunGeofenceService. Error events are logged with a message from GeofenceErrorMessages. For an
 * enter transition it sends one broadcast per triggering geofence, with action geofence_action,
 * category geofence_category, and extras holding the event type and the geofence request ID. Any
 * other transition is only logged.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence2;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = GeofenceTransitionsIntentService.class.toString();

    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            // An error event ends handling here, so no broadcast is sent for it.
            String errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)){
            Log.e("GFTIntentService", "in transition enter");
            List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

            // Sends one broadcast per fence, so an event that enters two overlapping fences yields
            // two broadcasts.
            for (Geofence g : triggerList){
                String id = g.getRequestId();
                Log.e("GFTIntentService", "in transition enter id="+id);
                Intent geofenceEvent = new Intent();
                geofenceEvent.putExtra("event type", "enter");
                // The request ID is the table's ID column, set in RunGeofenceService, so a
                // receiver can match it to a stored row.
                geofenceEvent.putExtra("geofenceId", id);
                geofenceEvent.setAction("geofence_action");
                geofenceEvent.addCategory("geofence_category");
                // Receivers must filter on this action and category to get the event.
                getApplicationContext().sendBroadcast(geofenceEvent);
                Log.e("", "sent broadcast gf="+id);

            }

        }else{
            Log.e(TAG, "invalid transition = " + geofenceTransition);
        }

    }


}
