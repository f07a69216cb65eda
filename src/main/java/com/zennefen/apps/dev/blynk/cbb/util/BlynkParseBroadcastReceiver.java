/*
 * Handles incoming Parse pushes: onPushReceive repairs the embedded JSON payload, extracts an
 * action id and starts DownloadAction, which fetches that action's details off the main thread.
 * Back on the main thread, DownloadAction copies the first returned record into a Promotion and
 * inserts a row into the promo table. It then either posts a system notification or, when
 * SlidingMenuActivity.ctx is set, shows a dialog whose View button opens the action. Tapping a
 * push goes through onPushOpen, which forwards the push extras to PushActivity, and any JSON error
 * is logged and ends the flow at that point.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;
import com.zennefen.apps.dev.blynk.cbb.DisplayPromoActivity;
import com.zennefen.apps.dev.blynk.cbb.PushActivity;
import com.zennefen.apps.dev.blynk.cbb.SlidingMenuActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlynkParseBroadcastReceiver extends ParsePushBroadcastReceiver {

	private static String TAG = BlynkParseBroadcastReceiver.class.getName();

	@Override
	public void onPushReceive(Context ctx, Intent intent) {
		Log.e(TAG, "Received Something...");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String mData = extras.getString("com.parse.Data");
			Log.e(TAG, "DATA ORIGINAL = " + mData);
			if (mData != null) {
				// Removes every backslash, then strips the quotes around nested objects so they
				// parse as objects rather than strings; for example {"Data":"{\"id\":\"5\"}"}
				// becomes {"Data":"{"id":"5"}"}, then {"Data":{"id":"5"}"}, then
				// {"Data":{"id":"5"}}.
				mData = mData.replace("\\", "").trim().replace("\"{", "{").trim().replace("}\"", "}").trim();
				Log.e(TAG, "AFTER REPLACE = " + mData);
				try {
					// Expects an outer Data object holding alertMsg, Action and an inner Data
					// object with id; any missing key throws JSONException, which is logged, and
					// no download starts.
					JSONObject new_data = new JSONObject(mData);
					JSONObject dataObj = new_data.getJSONObject("Data");
					String alertMsg = dataObj.getString("alertMsg");
					message = alertMsg;
					String action = dataObj.getString("Action");
					JSONObject objforid = dataObj.getJSONObject("Data");
					String id = objforid.getString("id");
					// Only the id string is handed on; the network fetch itself runs inside
					// DownloadAction.
					new DownloadAction(ctx).execute(id);
				} catch (JSONException e) {
					Log.e(TAG, "e50=" + e.getMessage());
				}
				
			}

		}
	}

	/**
	 * Starts with default text and is replaced by alertMsg each time a payload parses that far.
	 */
	String message = "Alert action for android";

	/**
	 * Fetches one action by id in the background, then stores and announces it on the UI thread
	 * using the context passed to the constructor.
	 */
	private class DownloadAction extends AsyncTask<String, Void, CommandResponse> {

		Context ctx;

		public DownloadAction(Context context) {
			ctx = context;
		}

		/**
		 * Stays null when the fetch throws, which makes onPostExecute skip all of its work.
		 */
		CommandResponse response;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				// params[0] is the action id from the push; any exception here is only logged.
				response = WebserviceAssessor.getData(ResourceManager.getActionById(params[0]), null);
			} catch (Exception e) {
				Log.e(TAG, "e125=" + e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			// A null or unsuccessful response is dropped without storing or showing anything.
			if (response != null && response.success) {

				try {
					String json = response.message;
					JSONObject object = new JSONObject(json);
					JSONArray arr = object.getJSONArray("Data");
					// Only the first record of the Data array is used; an empty array makes get(0)
					// throw JSONException, which the catch below logs.
					JSONObject jObject = (JSONObject) arr.get(0);

					Log.e(TAG, "ACTION JSON = " + json);
					PromoDatabaseHandler db_handler = new PromoDatabaseHandler(ctx);
					SQLiteDatabase db = db_handler.getWritableDatabase();
					ContentValues values = new ContentValues();

					Promotion categoryPromo = new Promotion();

					// Each getString below throws if its key is absent, aborting before the
					// insert; the optInt fields fall back to 0 instead.
					categoryPromo.action1 = jObject.getString("Action1");
					categoryPromo.id = jObject.getString("ID");
					categoryPromo.createdBy = jObject.getString("Created by");
					categoryPromo.dateCreated = jObject.getString("Date created");
					categoryPromo.action = jObject.getString("Action");
					categoryPromo.actionName = jObject.getString("ActionName");
					categoryPromo.youtubeVideoURL = jObject.getString("YoutubeVideoURL");
					categoryPromo.videoFile = jObject.getString("VideoFile");
					categoryPromo.videoPosX = jObject.optInt("VideoPosX");
					categoryPromo.videoPosY = jObject.optInt("VideoPosY");
					categoryPromo.videoSizeX = jObject.optInt("VideoSizeX");
					categoryPromo.videoSizeY = jObject.optInt("VideoSizeY");
					categoryPromo.videoLink = jObject.getString("Videolink");
					categoryPromo.audioFile = jObject.getString("AudioFile");
					categoryPromo.message = jObject.getString("Message");
					categoryPromo.backgroundImage = jObject.getString("BackgroundImage");
					categoryPromo.remarks = jObject.getString("Remarks");
					categoryPromo.linkType = jObject.getString("LinkType");
					categoryPromo.linkUrl = jObject.getString("LinkURL");
					categoryPromo.product = jObject.getString("Product");
					categoryPromo.app = jObject.getString("App");
					categoryPromo.email = jObject.getString("Email");
					categoryPromo.url = jObject.getString("URL");
					categoryPromo.htmlContent = jObject.getString("HTMLContent");
					categoryPromo.fullDescription = jObject.getString("FullDescription");
					categoryPromo.audioFileUrl = jObject.getString("AudioFileURL");
					categoryPromo.backgroundImageUrl = jObject.getString("BackgroundImageURL");
					categoryPromo.imageToDisplay = jObject.getString("ImageToDisplay");
					categoryPromo.imageToDisplayURL = jObject.getString("ImageToDisplayURL");
					categoryPromo.componentLicenseId = jObject.getString("ComponentLicenseID");
					categoryPromo.componentName = jObject.getString("ComponentName");
					categoryPromo.extraData = jObject.getString("ExtraData");
					categoryPromo.category = jObject.getString("Category");
					categoryPromo.actionSubcategoriesCount = jObject.optInt("ActionSubcategoriescount");

					// Only a subset of the Promotion fields is persisted, and type is always 0 for
					// rows inserted here.
					values.put("id", categoryPromo.id);
					values.put("name", categoryPromo.actionName);
					values.put("type", 0);
					values.put("video_link", categoryPromo.videoLink);
					values.put("background_link", categoryPromo.backgroundImageUrl);
					values.put("video_pos_x", categoryPromo.videoPosX);
					values.put("video_pos_y", categoryPromo.videoPosY);
					values.put("video_size_x", categoryPromo.videoSizeX);
					values.put("video_size_y", categoryPromo.videoSizeY);
					values.put("message", categoryPromo.message);
					values.put("action", categoryPromo.action);
					values.put("html_content", categoryPromo.htmlContent);
					values.put("url", categoryPromo.url);
					values.put("youtube_url", categoryPromo.youtubeVideoURL);
					values.put("audio_url", categoryPromo.audioFileUrl);
					values.put("product", categoryPromo.product);
					values.put("image_display_url", categoryPromo.imageToDisplayURL);
					values.put("link_type", categoryPromo.linkType);
					values.put("link_url", categoryPromo.linkUrl);
					values.put("category", categoryPromo.category);
					values.put("action_subcategory_count", categoryPromo.actionSubcategoriesCount);

					// insert returns the new row id, or -1 on failure; that value is cast to int
					// and reused as the notification id.
					long result = db.insert(PromoDatabaseHandler.getDBTableName(ctx), null, values);

					// Copied into a final local so the View button's listener can capture it.
					final String id = categoryPromo.id;

					 // When SlidingMenuActivity.ctx is null the promo is announced by a
					 // notification tagged "geofence" that targets DisplayPromoActivity; otherwise
					 // a dialog is built on that static context.
					 if (SlidingMenuActivity.ctx == null) {
							NotificationPopUp.sendNotification(categoryPromo.actionName, categoryPromo.message, ctx,
									DisplayPromoActivity.class, id, "geofence", (int) result);
						} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(SlidingMenuActivity.ctx);
						builder.setTitle(categoryPromo.actionName);
						builder.setMessage(categoryPromo.message);
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//do nothing
							}
						});
						builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the stored action by its id through the sliding menu
								// screen.
								SlidingMenuActivity.showActionFragment(id);
								
							}
						});
						
						builder.show();
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

			}

		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onPushOpen(Context context, Intent intent) {
		Log.e("Push", "Clicked");
		Intent i = new Intent(context, PushActivity.class);
		// PushActivity receives every extra of the opened push intent unchanged.
		i.putExtras(intent.getExtras());
		// Required because the activity is started from a receiver context rather than from an
		// Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
