/*
 * Background service that, once created, posts a ServiceWorker to the shared ServiceAdapter
 * handler. Each run reads the cached geofence list for the company from preferences. If nothing is
 * cached, it starts DownloadAllGeofenceData, which fetches the list, parses each Data entry into a
 * GeofenceData, appends it to geoDatas and saves a non-empty list back to preferences. The worker
 * posts itself again every five minutes until onDestroy sets destroyed. Binding returns null and
 * the location callbacks are empty.
 */
package com.zennefen.apps.dev.blynk.cbb.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.zennefen.apps.dev.blynk.cbb.BlynkApplication;
import com.zennefen.apps.dev.blynk.cbb.bean.GeofenceData;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service implements LocationListener {

	private static final String TAG = NotificationService.class.getSimpleName();

	/**
	 * Application context taken in onCreate; both the worker and the download task use it for
	 * preference access.
	 */
	private Context context;
	/**
	 * Read once in onCreate, so a company change made later is not seen by this service instance.
	 */
	private String companyId;
	private View view;

	/**
	 * Replaced on every worker run; the download task appends to the list the worker created just
	 * before starting it.
	 */
	private List<GeofenceData> geoDatas;

	/**
	 * Volatile so the worker reads the value that onDestroy writes.
	 */
	private volatile boolean destroyed;

	@Override
	public void onCreate() {
		super.onCreate();
		ServiceWorker service = new ServiceWorker();
		view = new View(this);
		BlynkApplication application = (BlynkApplication) getApplication();
		context = application.getApplicationContext();
		companyId = Util.getConfigFromPreference(context).companyId;

		// Posted only after context and companyId are set, because run reads both.
		ServiceAdapter.get().post(service);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		// The delayed worker already queued on the handler is not removed; it runs once more, sees
		// this flag and returns without posting again.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * Runs on the shared handler's thread and schedules itself again at the end, so it repeats
	 * until the service is destroyed.
	 */
	class ServiceWorker implements Runnable {

		@Override
		public void run() {
			// Checked before anything else so that a destroyed service neither downloads nor
			// schedules another run.
			if (destroyed) {
				return;
			}
			geoDatas = Util.getGeofenceDataFromPreference(context, companyId);
			// A download starts only when preferences return null; any list they return is used as
			// is.
			if (geoDatas == null) {
				geoDatas = new ArrayList<GeofenceData>();
				// If a download saves nothing, the next run, 5 * 60 * 1000 = 300000 ms later,
				// reads preferences again and, if they still return null, starts another download.
				new DownloadAllGeofenceData().execute(companyId);
			}
			// Runs this check again in 5 min
			ServiceAdapter.get().post(this, 5 * 60 * 1000);
		}

	}

	/**
	 * Fetches every geofence record for a company id and, on the main thread, turns the response
	 * into GeofenceData entries added to geoDatas.
	 */
	private class DownloadAllGeofenceData extends AsyncTask<String, Void, CommandResponse> {

		private String id;
		private CommandResponse response;

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				id = params[0];
				// ResourceManager.getGeofenceData turns the company id into the request that
				// WebserviceAssessor.getData sends.
				response = WebserviceAssessor.getData(ResourceManager.getGeofenceData(id), null);
			} catch (Exception e) {
				// getMessage may be null here, so it is passed through String.valueOf.
				Log.e(TAG, String.valueOf(e.getMessage()), e);
			}
			// Null when the request threw, which makes onPostExecute skip parsing.
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null && response.success) {
				try {
					String json = response.message;

					// The response body must be a JSON object with a Data array; otherwise
					// JSONException ends parsing here.
					JSONArray jArray = new JSONObject(json).getJSONArray("Data");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject geoObject = jArray.getJSONObject(i);
						GeofenceData geo = new GeofenceData();
						// Each getString, getDouble and getInt throws JSONException on a missing
						// key or an unconvertible value, so one bad entry stops the loop.
						geo.id = geoObject.getString("ID");
						geo.createdBy = geoObject.getString("Created by");
						geo.dateCreated = geoObject.getString("Date created");
						geo.latitude = geoObject.getDouble("Latitude");
						geo.longitude = geoObject.getDouble("Longitude");
						geo.radiusFromEpicenter = geoObject.getDouble("RadiusFromEpicenter");
						geo.geofenceName = geoObject.getString("GeofenceName");
						geo.validityStart = geoObject.getString("ValidityStart");
						geo.validityEnd = geoObject.getString("ValidityEnd");
						geo.companyId = geoObject.getString("CompanyId");
						geo.company = geoObject.getString("Company");
						geo.campaign = geoObject.getString("Campaign");
						geo.actionSummary = geoObject.getString("Action Summary");
						geo.entranceAction = geoObject.getInt("EntranceAction");

						geo.id1 = geoObject.getString("ID1");
						geo.createdBy1 = geoObject.getString("Created by1");
						geo.dateCreated1 = geoObject.getString("Date created1");
						geo.action = geoObject.getString("Action");
						geo.actionName = geoObject.getString("ActionName");
						geo.youtubeVideoURL = geoObject.getString("YoutubeVideoURL");
						geo.videoFile = geoObject.getString("VideoFile");
						geo.videoPosX = geoObject.getInt("VideoPosX");
						geo.videoPosY = geoObject.getInt("VideoPosY");
						geo.videoSizeX = geoObject.getInt("VideoSizeX");
						geo.videoSizeY = geoObject.getInt("VideoSizeY");
						geo.videolink = geoObject.getString("Videolink");
						geo.audioFile = geoObject.getString("AudioFile");
						geo.message = geoObject.getString("Message");
						geo.backgroundImage = geoObject.getString("BackgroundImage");
						geo.remarks = geoObject.getString("Remarks");
						geo.linkType = geoObject.getString("LinkType");
						geo.linkUrl = geoObject.getString("LinkURL");
						geo.product = geoObject.getString("Product");
						geo.app = geoObject.getString("App");
						geo.email = geoObject.getString("Email");
						geo.url = geoObject.getString("URL");
						geo.htmlContent = geoObject.getString("HTMLContent");
						geo.fullDescription = geoObject.getString("FullDescription");

						geo.audioFileUrl = geoObject.getString("AudioFileURL");
						geo.backgroundImageUrl = geoObject.getString("BackgroundImageURL");
						geo.imageToDisplay = geoObject.getString("ImageToDisplay");
						geo.imageToDisplayUrl = geoObject.getString("ImageToDisplayURL");

						geo.componentLicenseId = geoObject.getString("ComponentLicenseID");
						geo.componentName = geoObject.getString("ComponentName");

						// Entries are added one by one, but nothing is saved until the loop ends,
						// so a failure partway leaves the earlier entries in memory only.
						geoDatas.add(geo);
					}
					// An empty Data array saves nothing, so a later run may download again.
					if (!geoDatas.isEmpty()) {
						Util.saveGeofenceDataToPreference(context, companyId, geoDatas);
					}
				} catch (JSONException e) {
					Log.e(TAG, "ALOHAAA== " + e.getMessage());
				}
			}
		}

	}

}
