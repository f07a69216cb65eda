/*
 * Constructing one starts the service that downloads geofences and then registers them.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence2;

import android.content.Context;
import android.content.Intent;

public class GeofenceHandler2 {
    public GeofenceHandler2(Context ctx){
        Intent i = new Intent(ctx, LoadGeofenceService.class);
        ctx.startService(i);
    }

}
