/*
 * Runs as a started service that asks Google Play services for high-accuracy location fixes about
 * once a second. On each fix it checks the device against every geofence row that is valid at that
 * moment. insideGeofenceId remembers which geofences the device was last found inside, so an enter
 * or exit broadcast goes out only when that state changes, not on every fix. The calls come in
 * order: onStartCommand builds and connects the client once, onConnected registers this service as
 * the location listener, and onLocationChanged then runs for each fix. onDestroy disconnects the
 * client.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GeofenceService extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private final String TAG = "GeofenceService";
	GoogleApiClient mGoogleApiClient;
	LocationRequest mLocationRequest;
	/**
	 * Geofence ids the device is currently inside; a fix adds an id on entry and removes it on
	 * exit.
	 */
	ArrayList<String> insideGeofenceId = new ArrayList<String>();
	/**
	 * While true, every myLog call stays silent; set it to false to see the per-fix trace.
	 */
	boolean suppressLog = true;
	/**
	 * Pattern for the validity bounds, applied after any T separator has been turned into a space.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public GeofenceService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("", "on create geofence service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("", "on Start Command geofence service");
		// Clearing the list on every start means a geofence the device is already inside produces
		// a fresh enter broadcast on the next fix.
		insideGeofenceId.clear();
		// The client is built only once per service instance; later start commands reuse the
		// existing connection.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(
					getApplicationContext()).addApi(LocationServices.API)
					.addConnectionCallbacks(this).build();
			mGoogleApiClient.connect();
		}

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.e("", "on connected geofence service");
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Asks for an update every 1000 ms; the provider may deliver updates faster or slower than
		// that.
		mLocationRequest.setInterval(1000);
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("GeofenceService", "Connection failed!");
	}

	@Override
	public void onLocationChanged(Location location) {
		myLog(TAG, "Location Changed, (lat,long)=(" + location.getLatitude()
				+ "," + location.getLongitude() + ")");
		myLog("GeofenceService", "location changed");
		// One intent is reused for every row in this fix; each broadcast overwrites the event type
		// and geofenceId extras before sending.
		Intent intent = new Intent();
		intent.addCategory("geofence_category");
		intent.setAction("geofence_action");

		GeofenceDatabaseHandler dbHandler = new GeofenceDatabaseHandler(
				getApplicationContext());
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		String sql = "SELECT * FROM "
				+ GeofenceDatabaseHandler.getDBTableName(getApplicationContext());
		// The whole table is read again on every fix.
		Cursor cr = db.rawQuery(sql, null);
		int dataLength = cr.getCount();
		myLog("GeofenceService", "cursor count=" + dataLength);
		Calendar nowCal = Calendar.getInstance();
		while (cr.moveToNext()) {
			String validateStart = cr.getString(cr
					.getColumnIndex("ValidityStart"));
			String validateEnd = cr.getString(cr.getColumnIndex("ValidityEnd"));
			try{
				// Replacing the T between date and time lets df parse the value. If parsing fails,
				// this start bound is ignored and the row is still checked; the end bound below
				// behaves the same way.
				validateStart=validateStart.replace("T", " ");
			Date validateStartDate = df.parse(validateStart);
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(validateStartDate);
			// Skips geofences whose validity has not begun yet.
			if (startCal.compareTo(nowCal) > 0) {
				continue;
			}
			}catch(ParseException e){}
			try{
			validateEnd=validateEnd.replace("T", " ");
			Date validateEndDate = df.parse(validateEnd);			
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(validateEndDate);
			// Skips geofences whose validity has already ended.
			if (endCal.compareTo(nowCal) < 0) {
				continue;
			}
			}catch(ParseException e){}

			String geoid = cr.getString(cr.getColumnIndex("ID"));
			double geoLong = cr.getDouble(cr.getColumnIndex("Longitude"));
			double geoLati = cr.getDouble(cr.getColumnIndex("Latitude"));
			// The radius is read as an integer and compared with the distance in meters that
			// distanceBetween writes into the array.
			double geoRadius = cr
					.getInt(cr.getColumnIndex("RadiusFromEpicenter"));
			float[] fComputedDistance = new float[1];
			Location.distanceBetween(location.getLatitude(),
					location.getLongitude(), geoLati, geoLong, fComputedDistance);
			float fDistanceInMeters = fComputedDistance[0];
			myLog("", "distance=" + fDistanceInMeters);
			// The comparison is strictly less than, so with a radius of 100 a distance of exactly
			// 100.0 counts as outside.
			if (fDistanceInMeters < geoRadius) {
				myLog("GeofenceService", "inside geofence");
				// inside geofence
				boolean exist = false;
				// The id match ignores case, so two ids that differ only in case count as the same
				// geofence.
				for (String temp : insideGeofenceId) {
					if (temp.equalsIgnoreCase(geoid)) {
						exist = true;
						break;
					}
				}
				if (exist == false) {
					insideGeofenceId.add(geoid);
					myLog("GeofenceService", "receive something enter");
					intent.putExtra("event type", "enter");
					intent.putExtra("geofenceId", geoid);
					getApplicationContext().sendBroadcast(intent);
				}
			} else {
				// outside geofence
				myLog("GeofenceService", "out of geofence");
				boolean exist = false;
				for (String temp : insideGeofenceId) {
					if (temp.equalsIgnoreCase(geoid)) {
						exist = true;
						break;
					}
				}
				if (exist) {
					// The exit broadcast goes out only if remove finds the id in the list.
					if (insideGeofenceId.remove(geoid)) {
						myLog("GeofenceService", "receive something exit");
						intent.putExtra("event type", "exit");
						intent.putExtra("geofenceId", geoid);
						getApplicationContext().sendBroadcast(intent);
					}
				}
			}
		}
		// The cursor, database and helper are closed after each fix, and a new helper is created
		// on the next one.
		cr.close();
		if (db != null) {
			db.close();
			dbHandler.close();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e("GeofenceService", "Connection suspended because... " + i);
	}

	@Override
	public void onDestroy() {
		Log.e("GeofenceService", "on destory service");
		mGoogleApiClient.disconnect();
		mGoogleApiClient = null;
	}

	/**
	 * Writes to the log only when suppressLog is false.
	 */
	private void myLog(String tag, String msg) {
		if (suppressLog == false) {
			Log.e(tag, msg);
		}
	}

}
