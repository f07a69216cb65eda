/*
 * Downloads the company's geofence records from a web service, rewrites the local geofence table
 * with them, and then hands off to RunGeofenceService to register the fences. onStartCommand
 * starts an AsyncTask. Its background step fetches data using the company ID from saved config.
 * onPostExecute runs on the main thread and writes each JSON record as one row. On every outcome,
 * including a failed download or parse, it then starts RunGeofenceService and stops itself, so
 * registration goes ahead with whatever the table holds.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence2;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.geofence.GeofenceDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadGeofenceService extends Service {

    private static final String TAG = LoadGeofenceService.class.toString();

    public LoadGeofenceService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request launches a new download task.
        new LoadGeofences().execute();
        // Asks the system to restart the service if it is killed; stopSelf in onPostExecute ends
        // it after one load.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven through startService.
        return null;
    }

    /**
     * Network access runs in doInBackground; database writes run in onPostExecute on the main
     * thread.
     */
    private class LoadGeofences extends AsyncTask<Void, Void, CommandResponse> {
        @Override
        protected CommandResponse doInBackground(Void... params) {
            // A null result marks failure, and onPostExecute then leaves the table untouched.
            CommandResponse cr = null;
            try{

                AppConfig appConfig = Util.getConfigFromPreference(getApplicationContext());
                // The download is keyed by the company ID read from saved preferences.
                cr = WebserviceAssessor.getData(ResourceManager.getGeofenceData(appConfig.companyId), null);

            }catch(Exception e){
                // Any exception here, including one while reading the config, is only logged, and
                // the task returns null.
                Log.e(TAG, "e42="+e.getMessage());
            }
            return cr;
        }
        @Override
        public void onPostExecute(CommandResponse cr) {
            if(cr!=null){
                // A response with success false also leaves the table as it was.
                if(cr.success){
                    GeofenceDatabaseHandler h = new GeofenceDatabaseHandler(getApplicationContext());
                    SQLiteDatabase db = h.getWritableDatabase();
                    // This runs before any JSON is parsed, so rows inserted ahead of a parse
                    // failure stay and later records are dropped.
                    h.onDowngrade(db,0,0);//wipe all previous data
                    try{
                        // The message text must be a JSON object whose Data array holds one object
                        // per geofence.
                        JSONObject jo = new JSONObject(cr.message);
                        JSONArray ja = jo.getJSONArray("Data");
                        for(int i=0; i<ja.length(); i++){
                            // getString throws when a key is missing, and that aborts the whole
                            // loop. For example, if record 3 of 5 lacks ActionName, records 1 and
                            // 2 are inserted and records 3 to 5 are not.
                            JSONObject obj = ja.getJSONObject(i);
                            ContentValues data = new ContentValues();
                            data.put("ID", obj.getString("ID"));
                            // JSON keys that contain spaces map to column names without them, for
                            // example "Created by" becomes CreatedBy.
                            data.put("CreatedBy", obj.getString("Created by"));
                            data.put("DateCreated", obj.getString("Date created"));
                            // Coordinates and radius are stored as text. RunGeofenceService reads
                            // them back as doubles and parses the radius as an integer.
                            data.put("Latitude", obj.getString("Latitude"));
                            data.put("Longitude", obj.getString("Longitude"));
                            data.put("RadiusFromEpicenter", obj.getString("RadiusFromEpicenter"));
                            data.put("GeofenceName", obj.getString("GeofenceName"));
                            data.put("ValidityStart", obj.getString("ValidityStart"));
                            data.put("ValidityEnd", obj.getString("ValidityEnd"));
                            data.put("CompanyId", obj.getString("CompanyId"));
                            data.put("Company", obj.getString("Company"));
                            data.put("Campaign", obj.getString("Campaign"));
                            data.put("ActionSummary", obj.getString("Action Summary"));
                            data.put("EntranceAction", obj.getString("EntranceAction"));
                            data.put("ID1", obj.getString("ID1"));
                            data.put("CreatedBy1", obj.getString("Created by1"));
                            data.put("DateCreated1", obj.getString("Date created1"));
                            data.put("Action", obj.getString("Action"));
                            data.put("ActionName", obj.getString("ActionName"));
                            data.put("YoutubeVideoURL", obj.getString("YoutubeVideoURL"));
                            data.put("VideoFile", obj.getString("VideoFile"));
                            data.put("VideoPosX", obj.getString("VideoPosX"));
                            data.put("VideoPosY", obj.getString("VideoPosY"));
                            data.put("VideoSizeX", obj.getString("VideoSizeX"));
                            data.put("VideoSizeY", obj.getString("VideoSizeY"));
                            data.put("Videolink", obj.getString("Videolink"));
                            data.put("AudioFile", obj.getString("AudioFile"));
                            data.put("Message", obj.getString("Message"));
                            data.put("BackgroundImage", obj.getString("BackgroundImage"));
                            data.put("Remarks", obj.getString("Remarks"));
                            data.put("LinkType", obj.getString("LinkType"));
                            data.put("LinkURL", obj.getString("LinkURL"));
                            data.put("Product", obj.getString("Product"));
                            data.put("App", obj.getString("App"));
                            data.put("Email", obj.getString("Email"));
                            data.put("URL", obj.getString("URL"));
                            data.put("HTMLContent", obj.getString("HTMLContent"));
                            data.put("FullDescription", obj.getString("FullDescription"));
                            data.put("AudioFileURL", obj.getString("AudioFileURL"));
                            data.put("BackgroundImageURL", obj.getString("BackgroundImageURL"));
                            data.put("ImageToDisplay", obj.getString("ImageToDisplay"));
                            data.put("ImageToDisplayURL", obj.getString("ImageToDisplayURL"));
                            data.put("ComponentLicenseID", obj.getString("ComponentLicenseID"));
                            data.put("ComponentName", obj.getString("ComponentName"));

                            // insert returns -1 on failure instead of throwing, so one failed row
                            // does not stop the loop.
                            long id = db.insert(GeofenceDatabaseHandler.getDBTableName(getApplication()), null, data);
                            Log.e(TAG,"insert to db,id="+id);
                        }


                    }catch(Exception e){
                        Log.e(TAG, "e162="+e.getMessage());
                    }finally{
                        // Closes the database and then the helper, whether parsing succeeded or
                        // not.
                        if(db!=null){
                            db.close();
                            h.close();
                        }
                    }
                }
            }
            // Reached on every path, including a null or unsuccessful response, so fences are
            // always registered from the current table contents.
            Intent intent2 = new Intent(getApplication(), RunGeofenceService.class);
            getApplicationContext().startService(intent2);
            stopSelf();//stop after loading all geofences
        }

    }
}
