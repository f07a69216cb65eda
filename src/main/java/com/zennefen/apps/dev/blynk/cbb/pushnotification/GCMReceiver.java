/*
 * Handles push broadcasts: when an intent has an is_notiphi extra and a data extra, it digs an
 * action id out of nested JSON and starts DownloadAction with it. DownloadAction turns the id into
 * a web-service request through ResourceManager and fetches it off the main thread. On the main
 * thread it parses the response's Data array and inserts each entry as a row in the
 * PromoDatabaseHandler table with type 2. Any JSON or fetch error is logged, and the rest of the
 * work is dropped.
 */
package com.zennefen.apps.dev.blynk.cbb.pushnotification;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver {

    final String TAG = GCMReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intentData) {
        Bundle bun = intentData.getExtras();
        Log.e("GCMReceiver", "in bun=" + bun);
        if (intentData.getStringExtra("is_notiphi") != null) {
            Log.e("GCMReceiver", "in intentData.getExtras()=" + intentData.getExtras());
            Log.e(TAG, "Bundle contains is_notiphi.");

            // Reached only when getStringExtra found is_notiphi, so the extras bundle exists here
            // and bun is not null.
            if (bun.containsKey("data")) {
                String data = bun.getString("data");
                try {
                    JSONObject obj1 = new JSONObject(data);
                    Log.e("", obj1.toString());
                    // The promo value is read as a string and parsed a second time, so it may
                    // arrive as JSON-encoded text. A missing key anywhere along promo, offer,
                    // client_payload, data or id throws JSONException, and no download is started.
                    String str = obj1.getString("promo");
                    JSONObject jsonObjectPromo = new JSONObject(str);
                    JSONObject jsonObjectOffer = jsonObjectPromo.getJSONObject("offer");
                    JSONObject jsonObjectPayload = jsonObjectOffer.getJSONObject("client_payload");
                    JSONObject jsonObjectData = jsonObjectPayload.getJSONObject("data");
                    String action_id = jsonObjectData.getString("id");
                    // A new task is made for each broadcast, since an AsyncTask can be executed
                    // only once; the receiver's context is kept for opening the database later.
                    DownloadAction da = new DownloadAction(context);
                    da.execute(action_id);
                } catch (JSONException e6) {
                    Log.e(TAG, "e55=" + e6.getMessage());
                }
            } else
                Log.e(TAG, "Doesn't see data in bundle from push notification");
        }
    }

    /**
     * Runs the fetch in doInBackground and the database writes in onPostExecute, which AsyncTask
     * calls on the main thread with the returned response.
     */
    class DownloadAction extends AsyncTask<String, Void, CommandResponse> {

        Context context;

        public DownloadAction(Context context) {
            this.context = context;
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            // Only params[0], the action id, is used.
            Log.e("GCMReceiver", "starting download action id=" + params[0]);
            CommandResponse cr = null;
            String wsAction = ResourceManager.getActionById(params[0]);
            try {
                // Any exception leaves cr null, and onPostExecute then does nothing.
                cr = WebserviceAssessor.getData(wsAction, null);
            } catch (Exception e1) {
                Log.e("GCMReceiver", "e140=" + e1.getMessage());
            }
            return cr;
        }

        @Override
        public void onPostExecute(CommandResponse cr) {
            // Only a successful response is handled; its message must be a JSON object holding a
            // Data array.
            if (cr != null && cr.success) {
                String msg = cr.message;
                try {
                    JSONObject jo = new JSONObject(msg);
                    JSONArray ja = jo.getJSONArray("Data");
                    for (int i=0; i<ja.length(); i++ ) {
                        JSONObject o = ja.getJSONObject(i);
                        // A handler and writable database are opened anew for each array element.
                        PromoDatabaseHandler h = new PromoDatabaseHandler(this.context);
                        SQLiteDatabase db = h.getWritableDatabase();
                        ContentValues val = new ContentValues();
                        // Each getString throws JSONException if its key is missing, so every
                        // listed key must be present in each element.
                        val.put("id", o.getString("ID"));
                        val.put("action", o.getString("Action"));
                        val.put("name", o.getString("ActionName"));
                        // Every row written from a push notification gets type 2.
                        val.put("type", Integer.valueOf(2));
                        val.put("youtube_url", o.getString("YoutubeVideoURL"));
                        val.put("video_pos_x", o.getString("VideoPosX"));
                        val.put("video_pos_y", o.getString("VideoPosY"));
                        val.put("video_size_x", o.getString("VideoSizeX"));
                        val.put("video_size_y", o.getString("VideoSizeY"));
                        val.put("video_link", o.getString("Videolink"));
                        val.put("message", o.getString("Message"));
                        val.put("link_type", o.getString("LinkType"));
                        val.put("link_url", o.getString("LinkURL"));
                        val.put("product", o.getString("Product"));
                        val.put("url", o.getString("URL"));
                        val.put("html_content", o.getString("HTMLContent"));
                        val.put("audio_url", o.getString("AudioFileURL"));
                        val.put("background_link", o.getString("BackgroundImageURL"));
                        val.put("image_display_url", o.getString("ImageToDisplayURL"));
                        // SQLiteDatabase.insert returns the new row id, or -1 if the insert
                        // failed; the result is only logged.
                        long result = db.insert(PromoDatabaseHandler.getDBTableName(context), null, val);
                        Log.e(TAG, "save to promodatabasehandler result=" + result);
                    }
                } catch (JSONException e) {
                    Log.e("GCMReceiver", "e125" + e.getMessage());
                }
            }
        }
    }
}
