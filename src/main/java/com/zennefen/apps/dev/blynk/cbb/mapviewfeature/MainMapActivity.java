/*
 * Reads a store encoded as JSON from the launching intent's "STORE" extra and downloads that
 * store's floor list in the background. On success it turns each floor into a Floor, encodes each
 * one back to JSON, and starts MapViewActivity with the list under "data". It then finishes
 * itself. DownloadOutlets takes a second route: it fetches the configured company's outlets,
 * builds a Store for each, and passes the whole array to DownloadInStoreMap. Network work runs in
 * doInBackground, and JSON parsing and navigation run in onPostExecute.
 */
package com.zennefen.apps.dev.blynk.cbb.mapviewfeature;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.Store;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Floor;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMapActivity extends Activity {

	/**
	 * Filled in DownloadInStoreMap.onPostExecute with one entry per floor, in the order the
	 * response lists them.
	 */
	Floor[] floors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		String strStore = getIntent().getStringExtra("STORE");
		
		//decode json string to store object
		if(strStore != null && !strStore.equalsIgnoreCase("")){
			Gson gson = new Gson();
			Store store = gson.fromJson(strStore, Store.class);
			if(store != null){
				new DownloadInStoreMap().execute(store);
			}
		}
	}
	
	/**
	 * Returns 0.0f for anything Float.parseFloat rejects, including null. For example, "1.5" gives
	 * 1.5 and "n/a" gives 0.0.
	 */
	private float getFloatFromString(String data){
		float result = 0.0f;
		try{
			result = Float.parseFloat(data);
		}catch(Exception exp){
			
		}
		return result;
	}
	
	/**
	 * Fetches floor data for the given stores off the UI thread, then parses it and opens the map
	 * screen on the UI thread.
	 */
	private class DownloadInStoreMap extends AsyncTask<Store, Void, CommandResponse>{
		
		private final static String TAG = "DownloadInStoreMap";
		private CommandResponse response;
		private Store store;

		@Override
		protected CommandResponse doInBackground(Store... params) {
			if(params != null){
				// Stores are fetched in turn and response is overwritten each time, so only the
				// last successful fetch is returned. A fetch that throws leaves the previous value
				// in place.
				for(int i = 0; i < params.length; i++){
					try {
						store = params[i];
						String outlet = store.id;
						String link = ResourceManager.getInStoreMap(outlet);
						response = WebserviceAssessor.getData(link, null);						
					} catch (ClientProtocolException e) {
						Log.e(TAG, String.valueOf(e.getMessage()));
					} catch (IOException e) {
						Log.e(TAG, String.valueOf(e.getMessage()));
					}
				}
			}
			// Null when params is null or empty, or when no fetch succeeded.
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse result) {			
			// A null or unsuccessful result is dropped without feedback, and the activity stays
			// open.
			if(result != null){
				if(result.success){
					try {
						Bundle bun = new Bundle();
						Gson gson = new Gson();
						ArrayList<String> data = new ArrayList<String>();
						Intent intent = new Intent(MainMapActivity.this, MapViewActivity.class);
						
						// Expects a top-level object with a "Data" array whose items have every
						// key read below. A missing key throws JSONException, which is logged, and
						// navigation is skipped.
						JSONObject obj = new JSONObject(result.message);
						JSONArray arr = obj.getJSONArray("Data");
						floors = new Floor[arr.length()];
						for(int i = 0; i< arr.length(); i++){
							Floor floor = new Floor();
							obj = arr.getJSONObject(i);
							floor.id = obj.getString("Id");
							floor.outletId = obj.getString("OutletId");
							floor.code = obj.getString("Code");
							floor.name = obj.getString("Name");
							floor.title = obj.getString("Title");
							floor.sequence = obj.getInt("Sequence");
							floor.description = obj.getString("Description");
							floor.mapImageUrl = obj.getString("MapImageUrl");
							floor.companyId = obj.getString("CompanyId");
							
							floors[i] = floor;
							
							// Each floor is sent as a JSON string because the Bundle carries a
							// string list. MapViewActivity decodes them with Gson in the same
							// order.
							data.add(gson.toJson(floor, Floor.class));
						}
						
						bun.putStringArrayList("data", data);
						
						intent.putExtras(bun); 
						
						startActivity(intent);
						// Finishing removes this screen, so going back from the map skips it.
						finish();
					} catch (JSONException e) {
						Log.e(TAG, "error="+e.getMessage());
					}
				}
			}
		}		
	}
	
	/**
	 * Loads the configured company's outlet list, builds a Store array from it, and chains into
	 * DownloadInStoreMap to fetch floors.
	 */
	private class DownloadOutlets extends AsyncTask<String, Void, CommandResponse>{

		public final static String TAG = "DownloadOutlets";
		private CommandResponse response;
		private String link;
		private String companyId;
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			try{
				// The company id comes from the configuration saved in preferences.
				companyId = Util.getConfigFromPreference(MainMapActivity.this).companyId;
				link = ResourceManager.getCompanyOutlets(companyId);
				
				response = WebserviceAssessor.getData(link, null);
			}catch(ClientProtocolException e){
				Log.e(TAG, String.valueOf(e.getMessage()));
			}catch(IOException e){
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse cmd) {
			if(cmd != null){
				if(cmd.success){
					String msg = cmd.message;
					Store[] storeArr = null;
					try {
						JSONObject obj = new JSONObject(msg);
						Log.e("","msg="+msg);
						JSONArray arr = obj.getJSONArray("Data");
						storeArr = new Store[arr.length()];
						for(int i = 0; i < arr.length(); i++){
							Store store = new Store();
							obj = arr.getJSONObject(i);
							store.id = obj.getString("Id");
							store.companyId = obj.getString("CompanyId");
							store.name = obj.getString("Name");
							store.address1 = obj.getString("Address1");
							store.address2 = obj.getString("Address2");
							store.phone = obj.getString("Tel");
							store.fax = obj.getString("Fax");
							// Coordinates go through getFloatFromString, so an unparseable
							// latitude or longitude becomes 0.
							store.latitude = getFloatFromString(obj.getString("Latitude"));
							store.longitude = getFloatFromString(obj.getString("Longitude"));
							store.imageUrl = obj.getString("ImageUrl");
							store.floorCount = obj.getInt("FloorCount");

							storeArr[i] = store;
						}
					} catch (JSONException e) {
						Log.e("","e="+e.getMessage());
					}
					
					// The whole array is handed over, so floors are fetched for every outlet, but
					// only the last outlet's response reaches the floor parsing.
					new DownloadInStoreMap().execute(storeArr);
				}
			}
		}
		
	}

}
