/*
 * On any broadcast it receives, since the action is not checked, it reads the saved AppConfig. It
 * rebuilds geofencing unless geofence promos are disabled, and starts MyBLEService with the
 * company id when beacons are enabled. Nothing is done if no config has been saved.
 */
package com.zennefen.apps.dev.blynk.cbb.staticreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennefen.apps.dev.blynk.cbb.beacon.MyBLEService;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.geofence2.GeofenceHandler2;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		AppConfig config = Util.getConfigFromPreference(ctx);
		if(config != null){
			
			//restart the geofence unless geofence promos are disabled in the saved config
			if(!config.geofencePromoDisabled){
				restartGeofence(ctx);
			}
			//restart the beacon service only when beacons are enabled in the saved config
			if(config.beaconEnabled){
				restartBeacon(ctx, config);
			}
		}
	}
	
	public void restartGeofence(Context ctx){
		// The new handler is not stored; only its construction is needed here.
		new GeofenceHandler2(ctx);
	}
	
	public void restartBeacon(Context ctx, AppConfig config){
		Intent beaconIntent = new Intent(ctx, MyBLEService.class);
		// The service reads the company id under the key "company id", which contains a space.
		beaconIntent.putExtra("company id", config.companyId);
		ctx.startService(beaconIntent);
	}
}
