/*
 * Builds Geofence objects from the stored table rows and registers them with the Play services
 * location API. onStartCommand drops any connected client, reloads the list from the database,
 * then builds and connects a new GoogleApiClient. Registration happens in onConnected, which adds
 * every listed fence with a PendingIntent aimed at GeofenceTransitionsIntentService, and onResult
 * receives the outcome. The fence list and client are fields shared across these callbacks, so the
 * list must be loaded before the connection completes.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence2;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.zennefen.apps.dev.blynk.cbb.geofence.GeofenceDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class RunGeofenceService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    private static final String TAG = RunGeofenceService.class.toString();
    /**
     * Filled by loadListFromDB and read in onConnected through getGeofencingRequest.
     */
    List<Geofence> mGeofenceList = new ArrayList<Geofence>();
    /**
     * Reset to null each time registration starts.
     */
    PendingIntent mGeofencePendingIntent = null;
    GoogleApiClient mGoogleApiClient = null;
    public RunGeofenceService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A client that exists but is not yet connected is not disconnected here;
        // buildGoogleApiClient just replaces the reference.
        if(mGoogleApiClient!=null){
            if(mGoogleApiClient.isConnected()){
                mGoogleApiClient.disconnect();//disconnect first b4 retrying new conn.
                mGoogleApiClient = null;
            }
        }
        // Loading before connecting ensures onConnected sees the fresh list.
        loadListFromDB();
        startGeofence();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startGeofence(){
        mGeofencePendingIntent = null;
        Log.e(TAG, "attempting to start geofence");
        buildGoogleApiClient();
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect returns at once; onConnected or onConnectionFailed follows later.
        mGoogleApiClient.connect();
        Log.e(TAG,"after build google api client");
    }

    private void loadListFromDB(){
        try{
            GeofenceDatabaseHandler h = new GeofenceDatabaseHandler(getApplicationContext());
            SQLiteDatabase db = h.getWritableDatabase();
            // Reads every row that LoadGeofenceService wrote.
            String q = "SELECT * FROM "+GeofenceDatabaseHandler.getDBTableName(getApplicationContext());
            Cursor c = db.rawQuery(q, null);
            // Cleared only after the query succeeds, so a failure to open or query keeps the
            // previous list.
            mGeofenceList.clear();
            while(c.moveToNext()){
                String radius = c.getString(c.getColumnIndex("RadiusFromEpicenter"));
                // The radius defaults to 1000 when the text is not an integer. For example, "250"
                // gives 250, while "250.5", an empty string or null gives 1000.
                int iRadius = 1000;
                try {
                    iRadius = Integer.parseInt(radius);
                }catch(NumberFormatException nfe){}

                String id = c.getString(c.getColumnIndex("ID"));
                double latitude = c.getDouble(c.getColumnIndex("Latitude"));
                double longitude = c.getDouble(c.getColumnIndex("Longitude"));
                // Each fence never expires and fires only on entry. Its request ID is the row ID
                // that GeofenceTransitionsIntentService broadcasts back.
                Geofence fence = new Geofence.Builder()
                        .setRequestId(id)
                        .setCircularRegion(
                                latitude,
                                longitude,
                                iRadius
                        )
                        .setExpirationDuration(Long.MAX_VALUE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build();
                mGeofenceList.add(fence);
            }
            c.close();
        }catch(Exception e){
            // An exception part-way leaves the list holding the fences built so far.
            Log.e(TAG, "e66="+e.getMessage());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("geofence", "connected");
        if(!mGoogleApiClient.isConnected()){
            Log.e(TAG, "Not connected error!187");
        }else{
            Log.e(TAG, "In on connected");
            try{
                // When the table was empty or unreadable, nothing is registered.
                if(mGeofenceList.size()<1){
                    Log.e(TAG, "no geofence in list, not need to start geofence");
                }else{
                    LocationServices.GeofencingApi.addGeofences(
                            mGoogleApiClient,
                            getGeofencingRequest(),
                            getGeofencePendingIntent()
                    ).setResultCallback(this);
                }
            }catch(SecurityException s){
                Log.e(TAG, "e91="+s.getMessage());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "on connection failed="+connectionResult.toString());
    }

    @Override
    public void onResult(Status status) {
        // The status is only logged; a failed registration is not retried.
        Log.e(TAG, "on Result status="+status.toString());
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Fences the device is already inside trigger an enter event as soon as they are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        PendingIntent pi;
        if (mGeofencePendingIntent != null) {
            pi = mGeofencePendingIntent;
        }else{
            Intent intent = new Intent(getApplicationContext(), GeofenceTransitionsIntentService.class);
            // A fixed request code of 0 with FLAG_UPDATE_CURRENT means every registration reuses
            // the same PendingIntent identity.
            pi = PendingIntent.getService(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pi;
    }
}
