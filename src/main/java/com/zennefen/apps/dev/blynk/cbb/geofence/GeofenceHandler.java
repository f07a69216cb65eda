/*
 * Downloads the company's geofence list from a web service on a background thread, writes each
 * entry as a row in the local geofence database on the main thread, and then starts
 * GeofenceService, which reads those rows. GeofenceHandler holds the context and at most one
 * running LoadGeofences task. initGeofence starts that task, and onPostExecute clears the field
 * again so a later call can reload. The service is started after every load attempt, whether or
 * not the download or the inserts succeeded, so it works with whatever rows the table holds at
 * that point.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceHandler {
	Context ctx;
	/**
	 * The load now in flight, or null when none is; it is set in initGeofence and cleared at the
	 * end of onPostExecute.
	 */
	LoadGeofences task;

	public GeofenceHandler(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Starts a load only when none is running, so repeated calls during a download are ignored
	 * rather than queued. AsyncTask.execute has to be called from the main thread.
	 */
	public void initGeofence() {
		if (task == null) {
			task = new LoadGeofences();
			task.execute("");
		}
	}

	class LoadGeofences extends AsyncTask<String, Void, CommandResponse> {

		@Override
		public void onPreExecute() {

		}

		@Override
		protected CommandResponse doInBackground(String... param) {
			// Stays null if reading the config or the web call throws; onPostExecute then skips
			// the database and only starts the service.
			CommandResponse result = null;
			try {
				AppConfig cfg=Util.getConfigFromPreference(ctx);
				result = WebserviceAssessor.getData(ResourceManager.getGeofenceData(cfg.companyId),null);
			} catch (Exception e) {
				Log.e("", "e42=" + e.getMessage());
			}
			return result;
		}

		@Override
		public void onPostExecute(CommandResponse result) {
			if (result != null && result.success) {
				GeofenceDatabaseHandler dbHandler=new GeofenceDatabaseHandler(ctx);
				SQLiteDatabase db=dbHandler.getWritableDatabase();
				// Runs the helper's downgrade hook on the open connection before any row is
				// inserted, so whatever it does to the existing table happens ahead of the new
				// data.
				dbHandler.onDowngrade(db, 0, 0);
				try {
					JSONObject obj = new JSONObject(result.message);
					// Expects a JSON object holding a Data array; a non-JSON message or a missing
					// Data key throws into the catch below, and no row is written.
					JSONArray arr = obj.getJSONArray("Data");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						ContentValues cv = new ContentValues();
						// Each JSON key is copied as a string into a column, and keys with spaces
						// such as Created by map to names without them such as CreatedBy.
						// getString throws when a key is absent, which ends the loop: rows already
						// inserted for earlier entries stay, and later entries are dropped.
						cv.put("ID", o.getString("ID"));
						cv.put("CreatedBy", o.getString("Created by"));
						cv.put("DateCreated", o.getString("Date created"));
						cv.put("Latitude", o.getString("Latitude"));
						cv.put("Longitude", o.getString("Longitude"));
						cv.put("RadiusFromEpicenter", o.getString("RadiusFromEpicenter"));
						cv.put("GeofenceName", o.getString("GeofenceName"));
						cv.put("ValidityStart", o.getString("ValidityStart"));
						cv.put("ValidityEnd", o.getString("ValidityEnd"));
						cv.put("CompanyId", o.getString("CompanyId"));
						cv.put("Company", o.getString("Company"));
						cv.put("Campaign", o.getString("Campaign"));
						cv.put("ActionSummary", o.getString("Action Summary"));
						cv.put("EntranceAction", o.getString("EntranceAction"));
						cv.put("ID1", o.getString("ID1"));
						cv.put("CreatedBy1", o.getString("Created by1"));
						cv.put("DateCreated1", o.getString("Date created1"));
						cv.put("Action", o.getString("Action"));
						cv.put("ActionName", o.getString("ActionName"));
						cv.put("YoutubeVideoURL", o.getString("YoutubeVideoURL"));
						cv.put("VideoFile", o.getString("VideoFile"));
						cv.put("VideoPosX", o.getString("VideoPosX"));
						cv.put("VideoPosY", o.getString("VideoPosY"));
						cv.put("VideoSizeX", o.getString("VideoSizeX"));
						cv.put("VideoSizeY", o.getString("VideoSizeY"));
						cv.put("Videolink", o.getString("Videolink"));
						cv.put("AudioFile", o.getString("AudioFile"));
						cv.put("Message", o.getString("Message"));
						cv.put("BackgroundImage", o.getString("BackgroundImage"));
						cv.put("Remarks", o.getString("Remarks"));
						cv.put("LinkType", o.getString("LinkType"));
						cv.put("LinkURL", o.getString("LinkURL"));
						cv.put("Product", o.getString("Product"));
						cv.put("App", o.getString("App"));
						cv.put("Email", o.getString("Email"));
						cv.put("URL", o.getString("URL"));
						cv.put("HTMLContent", o.getString("HTMLContent"));
						cv.put("FullDescription", o.getString("FullDescription"));
						cv.put("AudioFileURL", o.getString("AudioFileURL"));
						cv.put("BackgroundImageURL", o.getString("BackgroundImageURL"));
						cv.put("ImageToDisplay", o.getString("ImageToDisplay"));
						cv.put("ImageToDisplayURL", o.getString("ImageToDisplayURL"));
						cv.put("ComponentLicenseID", o.getString("ComponentLicenseID"));
						cv.put("ComponentName", o.getString("ComponentName"));

						// insert returns the new row id, or -1 when SQLite rejects the row; that
						// value is only logged and the loop goes on.
						long id = db.insert(GeofenceDatabaseHandler.getDBTableName(ctx), null, cv);
						Log.e("GeofenceHandler", "insert to db,id=" + id);
					}
				} catch (Exception e) {
					Log.e("GeofenceHandler", "e162=" + e.getMessage());
				}finally{
					// Closes both the connection and the helper whether parsing succeeded or not.
					if(db!=null){
						db.close();
						dbHandler.close();
					}
				}
			}
			// Cleared before the service starts so that initGeofence can launch a fresh load; this
			// also runs when result was null or unsuccessful.
			task = null;
			startGeofence();
		}
	}

	/**
	 * Starting a service that is already running does not create a second instance; Android
	 * delivers another onStartCommand to the existing one.
	 */
	private void startGeofence() {
		Intent i=new Intent(ctx,GeofenceService.class);
		ctx.startService(i);
	}
}
