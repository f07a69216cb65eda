/*
 * Maps a Google Play services geofence status code to a fixed English message, or a generic
 * message for any code not matched.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence2;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrorMessages {

    private GeofenceErrorMessages() {
    }

    public static String getErrorString(Context context, int errorCode) {
        context.getResources();
        // Returned for any code other than the three handled cases.
        String msg="Unknown geofence error!";
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                msg = "geofence not available error!";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                msg = "Too many geofences error!";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                msg = "Too many pending intents error!";
                break;
        }
        return msg;
    }
}
