package com.zennefen.apps.dev.blynk.cbb.beacon;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.DisplayPromoActivity;
import com.zennefen.apps.dev.blynk.cbb.SlidingMenuActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.GetFromJSON;
import com.zennefen.apps.dev.blynk.cbb.util.NotificationPopUp;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBLEService extends Service {
	Intent simpleBeaconServiceIntent;
	String strCompanyId = "";
	String strUUID;
	private static final String TAG = "MyBLEService";
	IntentFilter filter;

	int currentProgress = 0;
	/**
	 * This is the number of successful download completions needed before scanning starts: the
	 * events, then the beacons and the action events of each event. Set once the events are
	 * loaded. See proceedToStart.
	 */
	int neededProgress;
	public static final String COMPANY_ID = "company id";

	ArrayList<BeaconData> beaconList = new ArrayList<BeaconData>();

	@Override
	public void onCreate() {

        // create an IntentFilter specifying the broadcaster actions to listen for.
        filter = new IntentFilter();
        filter.addAction("com.ENTER_ACTION");
        filter.addAction("com.EXIT_ACTION");
        filter.addAction("com.RANGE_ACTION");
        filter.addCategory("com.BEACON_CATEGORY");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.e("","Starting MyBLEService");
		int result = Service.START_NOT_STICKY;
		if(android.os.Build.VERSION.SDK_INT >= 18){
			PackageManager pm = getPackageManager();
		    // Check if the BLE feature is present on the device.
			if(pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				// The list is cleared because each start downloads every event again; otherwise
				// events would be duplicated on restart.
				beaconList.clear();
		    	Log.e(TAG,"Version higher than 4.3 and supports BLE, start BLE");
				// A null intent means the system restarted this sticky service. The company id is
				// then read back from the saved config, because no extras are delivered.
				if(intent==null){
					AppConfig config = Util.getConfigFromPreference(getApplicationContext());
					strCompanyId = config.companyId;
					loadBeaconEvents();
					Log.e("","Restarting MyBLEService");
				}else{
					strCompanyId = intent.getExtras().getString(COMPANY_ID);
					loadBeaconEvents();	
				}
				// Sticky is returned only when BLE is available, so the system restarts the
				// service only on devices that can scan.
				result = Service.START_STICKY;
			} else {
				Log.e(TAG,"System does not support Bluetooth LE, Cannot start Beacon Component");
			}
		} else {
	    	Log.e(TAG,"Version less than 4.3, Cannot start Beacon Component");
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// Stopping this service also stops the scanner it started. The receiver registered in
			// readyToStart is not unregistered here.
			stopService(new Intent(this,SimpleBeaconService.class));
			Log.e("","ondestroy, stopping self UUID="+this.strUUID);
		} catch (Exception e) {
			Log.e("","error in ondestroy"+e.getMessage());
		}
	}

	/**
	 * Called to start the service, only when the
	 * CompanyId, Major number, minor number are set.
	 */
	private void readyToStart() {
		simpleBeaconServiceIntent = new Intent(this, SimpleBeaconService.class);
		simpleBeaconServiceIntent.putExtra("broadcast class", BroadcastReceiver.class);
		startService(simpleBeaconServiceIntent);
		Log.e("", "is ready to start");
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			// From API 33 a receiver registered at runtime must declare whether it is exported.
			// NOT_EXPORTED limits it to broadcasts from this app, such as those sent by
			// SimpleBeaconService.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * This code loads the data of all Beacon Events for the company. called by
	 * onStartCommand()
	 */
	private void loadBeaconEvents() {
		DownloadBeaconEvents downloadBeaconEvents = new DownloadBeaconEvents();
		String myUrl = "";
		downloadBeaconEvents.execute(myUrl);
	}

	/**
	 * Load the beacon information, called once the beacon events are loaded
	 */
	private void loadBeacons(BeaconData data, String strCompanyId) {
		DownloadBeacons downloadBeacons = new DownloadBeacons(data);
		String url = "";
		downloadBeacons.execute(url);
	}

	/**
	 * Load all the action events for the beacon, called once the beacon events are loaded
	 */
	private void loadBeaconActionEvents(BeaconData data, String strCompanyId) {
		DownloadBeaconActionEvents downloadBeaconActionEvents = new DownloadBeaconActionEvents(data);
		String url = "";
		downloadBeaconActionEvents.execute(url);
	}

	/**
	 * Startup the SimpleBeaconService
	 */
	private void proceedToStart() {
		// Start Beacon Service ONLY WHEN ALL DATA HAS BEEN COLLECTED
		if (currentProgress == neededProgress) {
			readyToStart();
		}
	}

	/**
	 * 1st data collection task: loads the beacon events of the company.
	 */
	private class DownloadBeaconEvents extends
			AsyncTask<String, Void, CommandResponse> {

		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;

			try {
				cr = WebserviceAssessor.getData(ResourceManager.getBeaconEvents(strCompanyId), null);
			} catch (Exception ex) {
				Log.e(TAG, "e285=" + ex.getMessage());
			}
			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				String strResult = cr.message;
				try {
					JSONObject json = new JSONObject(strResult);
					JSONArray array = json.getJSONArray("Data");
					int len = array.length();
					neededProgress = 1 + 2 * len;
					for (int i = 0; i < len; i++) {
						BeaconData data = GetFromJSON
								.getBeaconData(array.getJSONObject(i));
						// Load the beacon for this event
						loadBeacons(data, strCompanyId);
						// Load the beacon actions
						loadBeaconActionEvents(data, strCompanyId);
						beaconList.add(data);
					}
				} catch (JSONException e) {
					Log.e(TAG, "e182=" + e.getMessage());
				}
				// The counter is raised only on a successful response, even if parsing failed. A
				// failed request leaves it short, so SimpleBeaconService is not started.
				currentProgress++;
			}
		}
	}
	
	/**
	 * 3rd data collection task: loads the action events of a beacon event.
	 */
	private class DownloadBeaconActionEvents extends
			AsyncTask<String, Void, CommandResponse> {
		BeaconData data;

		public DownloadBeaconActionEvents(BeaconData data) {
			this.data = data;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;
			try {
				cr = WebserviceAssessor.getData(ResourceManager.getBeaconActionEvents(strCompanyId), null);
			} catch (Exception ex) {
				Log.e("", "e435=" + ex.getMessage());
			}
			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				Log.e(TAG, "loaded action events");
				String str = cr.message;
				try {
					JSONObject json = new JSONObject(str);

					JSONArray jArray = json.getJSONArray("Data");
					int len = jArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						// only bring in the action events belonging to the
						// event i am processing.
						if (data.id.equalsIgnoreCase(jObject.getString("ParentID"))) {
							BeaconData.ActionEvent ae = new BeaconData.ActionEvent();
							ae.actionDistance = jObject.getInt("Distance");
							ae.actionMinutes = jObject.getInt("Minutes");
							ae.setActionEventName((jObject.getString("Eventname")));
							data.actionEvents.add(ae);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "e440=" + e.getMessage());
				}
				currentProgress++;
				proceedToStart();
			}
		}
	}

	/**
	 * 2nd data collection task: loads the UUID, major and minor of a beacon.
	 */
	private class DownloadBeacons extends
			AsyncTask<String, Void, CommandResponse> {

		BeaconData data;

		public DownloadBeacons(BeaconData data) {
			this.data = data;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;
			try {
				cr = WebserviceAssessor.getData(ResourceManager.getBeacons(strCompanyId),
						null);
			} catch (Exception ex) {
				Log.e(TAG, "e339=" + ex.getMessage());
			}
			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				String str = cr.message;
				try {
					JSONObject json = new JSONObject(str);
					JSONArray jArray = json.getJSONArray("Data");
					int len = jArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						// Only the beacon row whose ID matches this event's iBeacon is copied in.
						// If no row matches, UUID, major and minor keep their previous values and
						// the event can never match a ranged beacon.
						if (data.iBeacon.equalsIgnoreCase(jObject.getString("ID"))) {
							data.UUID = jObject.getString("UUID");
							// Major and minor arrive as strings. A non-numeric value throws
							// NumberFormatException, which is caught and logged below.
							data.major = Integer.parseInt(jObject
									.getString("Major number"));
							data.minor = Integer.parseInt(jObject
									.getString("Minor number"));
						}

					}
				} catch (JSONException e) {
					Log.e(TAG, "e385" + e.getMessage());
				} catch (NumberFormatException e) {
					Log.e(TAG, "e385" + e.getMessage());
				}
				Log.e(TAG,"finish load beacon");
				currentProgress++;
				proceedToStart();
			}
		}
	}

	/**
	 * Sets the notification to the user, if the application is not running.. would bring up a dialog otherwise
	 * @param data
	 */
	private void sendAction(BeaconData data) {
		// A null static activity context is taken to mean that no screen of the app is showing. In
		// that case a system notification is posted instead of a dialog.
		if (SlidingMenuActivity.ctx == null) {
			NotificationPopUp.sendNotification(data.actionName,
					data.message, getApplicationContext(),
					DisplayPromoActivity.class, data.id, "iBeacon",0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SlidingMenuActivity.ctx);
			builder.setMessage(data.message).setTitle(data.actionName);
			builder.setPositiveButton("View",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							SlidingMenuActivity.gotoReceivedOfferPage();
						}
					});
			builder.setNegativeButton("Dismiss",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
			// Create the AlertDialog object and show it
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	
	/*
	 * check if the event has been triggered before? 
	 */
	private boolean checkHasTriggered(PromoDatabaseHandler handler,
			SQLiteDatabase db, BeaconData data, Cursor ctest) {
		boolean hasTriggered = false;
		// The cursor holds the single count(*) row from sqlite_master. A count of 0 means the
		// promo table is missing, and it is created instead of being queried.
		if (ctest.moveToNext()) {
			int numOfTable = ctest.getInt(0);
			if (numOfTable == 0) {
				// table does not exist
				// onCreate will create the table
				myLog("", "NumTable=" + numOfTable);
				handler.onCreate(db);
			} else {
				String query = "SELECT id FROM "
						+ PromoDatabaseHandler
								.getDBTableName(getApplicationContext());
				Cursor cursor = db.rawQuery(query, null);
				while (cursor.moveToNext()) {
					String strGUID = cursor.getString(cursor
							.getColumnIndex("id"));
					// The id match ignores case, and every row is scanned even after a match.
					if (strGUID.equalsIgnoreCase(data.id)) {
						hasTriggered = true;
					}
				}
			}
		}
		return hasTriggered;
	}

	//save the event into the local database.
	private long saveToDatabase(BeaconData data, SQLiteDatabase db) {
		myLog("","saving UUID="+strUUID);
		ContentValues values = new ContentValues();
		values.put("id", data.id);
		values.put("name", data.eventName);
		values.put("type", 1);
		values.put("video_link", data.videoLink);
		values.put("background_link", data.backgroundImageUrl);
		values.put("video_pos_x", data.videoPosX);
		values.put("video_pos_y", data.videoPosY);
		values.put("video_size_x", data.videoSizeX);
		values.put("video_size_y",data.videoSizeY);
		values.put("message", data.message);
		values.put("action", data.action1);
		values.put("html_content", data.htmlContent);
		values.put("url", data.url);
		values.put("youtube_url", data.youtubeVideoUrl);
		values.put("audio_url", data.audioFileUrl);
		values.put("product", data.product);
		values.put("image_display_url", data.imageToDisplayUrl);
		values.put("link_type", data.linkType);
		values.put("link_url", data.linkUrl);
		return db.insert(PromoDatabaseHandler
				.getDBTableName(getApplicationContext()), null, values);
	}

	/**
	 * When this is true, myLog prints nothing. Log.e calls made directly still print.
	 */
	private boolean suppressLogTrace = true;

	/**
	 * Logging is routed through here so trace output can be switched on with the flag above.
	 */
	private void myLog(String tag, String text) {
		if (!suppressLogTrace) {
			Log.e(tag, text);
		}
	}

	/**
	 * Sets the notification to the user, if the application is not running.. would bring up a dialog otherwise
	 * @param data
	 * @param ctx context used for the notification
	 */
	private void sendAction(BeaconData data, Context ctx) {
		// This is the same choice as above, but the notification uses the context passed in, such
		// as the receiver's context.
		if (SlidingMenuActivity.ctx == null) {
			NotificationPopUp.sendNotification(data.actionName,
					data.message, ctx,
					DisplayPromoActivity.class, data.id, "iBeacon",0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SlidingMenuActivity.ctx);
			builder.setMessage(data.message).setTitle(data.actionName);
			builder.setPositiveButton("View",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							SlidingMenuActivity.gotoReceivedOfferPage();
						}
					});
			builder.setNegativeButton("Dismiss",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
			// Create the AlertDialog object and show it
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/*
	 * check if the event has been triggered before? 
	 */
	private boolean checkHasTriggered(PromoDatabaseHandler handler,
			SQLiteDatabase db, BeaconData data, Cursor ctest, Context ctx) {
		boolean hasTriggered = false;
		// This does the same check as the version above, but takes the table name from the given
		// context rather than from the application context.
		if (ctest.moveToNext()) {
			int numOfTable = ctest.getInt(0);
			if (numOfTable == 0) {
				// table does not exist
				// onCreate will create the table
				myLog("", "NumTable=" + numOfTable);
				handler.onCreate(db);
			} else {
				String query = "SELECT id FROM "
						+ PromoDatabaseHandler.getDBTableName(ctx);
				Cursor cursor = db.rawQuery(query, null);
				while (cursor.moveToNext()) {
					String strGUID = cursor.getString(cursor
							.getColumnIndex("id"));
					if (strGUID.equalsIgnoreCase(data.id)) {
						hasTriggered = true;
					}
				}
				cursor.close();
			}
		}
		return hasTriggered;
	}

	//save the event into the local database.
	private long saveToDatabase(BeaconData data, SQLiteDatabase db, Context ctx) {
		ContentValues values = new ContentValues();
		values.put("id", data.id);
		values.put("name", data.eventName);
		values.put("type", 1);
		values.put("video_link", data.videoLink);
		values.put("background_link", data.backgroundImageUrl);
		values.put("video_pos_x", data.videoPosX);
		values.put("video_pos_y", data.videoPosY);
		values.put("video_size_x", data.videoSizeX);
		values.put("video_size_y",data.videoSizeY);
		values.put("message", data.message);
		values.put("action", data.action1);
		values.put("html_content", data.htmlContent);
		values.put("url", data.url);
		values.put("youtube_url", data.youtubeVideoUrl);
		values.put("audio_url", data.audioFileUrl);
		values.put("product", data.product);
		values.put("image_display_url", data.imageToDisplayUrl);
		values.put("link_type", data.linkType);
		values.put("link_url", data.linkUrl);
		values.put("category", data.category);
		values.put("action_subcategory_count", data.actionSubCategoriesCount);
		return db.insert(PromoDatabaseHandler.getDBTableName(ctx), null, values);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            myLog(TAG,"received "+action+" on broadcast receiver");
            Bundle extras = intent.getExtras();

            // All four arrays are read by the same index i, so SimpleBeaconService must send them
            // with equal lengths. A missing extra makes the loops below throw.
            String[] uuids = extras.getStringArray("uuids");
            int[] majors = extras.getIntArray("majors");
            int[] minors = extras.getIntArray("minors");
            double[] distances = extras.getDoubleArray("distances");
            if (action.equalsIgnoreCase("com.ENTER_ACTION")) {
                int len = uuids.length;
                for (int i =0;i<len;i++) {
                    Log.e(TAG,"Enter Action major,minor:"+majors[i]+","+minors[i]);
                }
            }
            else if (action.equalsIgnoreCase("com.EXIT_ACTION")) {
                int len = uuids.length;
                for (int i =0;i<len;i++) {
                    Log.e(TAG,"Exit Action major,minor:"+majors[i]+","+minors[i]);
                }
            }
            else if (action.equalsIgnoreCase("com.RANGE_ACTION")) {
            	boolean hasSentNotification = false;
            	myLog(TAG,"in Range Action");
                for(int i=0;i<uuids.length;i++) {
                	String uuid=uuids[i];
                	
                	int major = majors[i];
					int minor = minors[i];
					
					// A new database handler and connection are opened for every listed event, but
					// they are closed only after the inner loop or on the paths that close them
					// explicitly.
					for(int j=0;j<beaconList.size();j++) {
						BeaconData data = beaconList.get(j);
						PromoDatabaseHandler handler = new PromoDatabaseHandler(context);
						SQLiteDatabase db = handler.getWritableDatabase();
						String strTest = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"
								+ PromoDatabaseHandler.getDBTableName(context) + "'";
						Cursor ctest = db.rawQuery(strTest, null);
						// An event that has a row in the promo table has already fired, and is
						// passed over.
						boolean hasTriggered = checkHasTriggered(handler,db,data,ctest,context);
						ctest.close();
						if(hasTriggered) {
							myLog(TAG,"has already triggered");
							db.close();
							handler.close();
							continue;
						}
						myLog(TAG,"data uuid=" + data.UUID + ",major=" + data.major
								+ ",data.minor=" + data.minor);
						
						/*
						 * Only take action if it is in the beacon list.
						 */
						if(data.major==major&&data.minor==minor&&uuid.equalsIgnoreCase(data.UUID)) {
							long prevTime;
							int numEvents = data.actionEvents.size();
							// More than two action events on one event is not handled, and the
							// event is passed over.
							if(numEvents>2) {
								db.close();
								handler.close();
								continue;
							}
							if(numEvents==2) {
								int actionEventType1 = data.actionEvents.get(0).actionEventType;
								int actionEventType2 = data.actionEvents.get(1).actionEventType;
								if(actionEventType1!=actionEventType2) {
									Log.e(TAG,"Got 2 action event and are not same type!");
									BeaconData.ActionEvent nearData;
									BeaconData.ActionEvent withinData;
									// Type 3 is the "near" event and the other one is taken as
									// "within". The near event supplies the distance and the
									// within event supplies the wait.
									if(data.actionEvents.get(0).actionEventType==BeaconData.ActionEvent.TYPE_NEAR) {
										nearData = data.actionEvents.get(0);
										withinData = data.actionEvents.get(1);
									} else {
										nearData = data.actionEvents.get(1);
										withinData = data.actionEvents.get(0);
									}
									SharedPreferences pref = context.getSharedPreferences("WITHIN_BEACON", Context.MODE_PRIVATE);
									// The value -1 marks that no first sighting is stored for this
									// event in WITHIN_BEACON.
									prevTime = pref.getLong("Beacon"+data.id,-1);
									if(distances[i]<nearData.actionDistance) {
										// in range
										Log.e(TAG,"Is in range");
										if(prevTime==-1) {
											Log.e(TAG,"first encounter");
											SharedPreferences.Editor editor = pref.edit();
											editor.putLong("Beacon"+data.id, System.currentTimeMillis());
											editor.commit();
											// The first sighting inside the near distance only
											// records the time. The action can fire on a later
											// broadcast; the other events are still checked.
											db.close();
											handler.close();
											continue;
										}
										Log.e(TAG,"Already encountered");
										int minutes = (int)withinData.actionMinutes;
										// The stored time plus actionMinutes in milliseconds is
										// compared here.
										if(System.currentTimeMillis()>prevTime+1000*60*minutes) {
											Log.e(TAG,"it is time");
											if (!hasSentNotification) {
												hasSentNotification = true;
												sendAction(data, context);
												Log.e(TAG,"not sent notification yet, send now.");
											} else {
												Log.e(TAG,"has already sent notification");
											}
											// After firing, the timer is cleared and the event is
											// saved, so checkHasTriggered blocks it on later
											// broadcasts.
											SharedPreferences.Editor editor = pref.edit();
											editor.remove("Beacon"+data.id);
											editor.commit();
											long result = saveToDatabase(data, db,context);
											myLog(TAG, "insert result = " + result);
											db.close();
											handler.close();
											continue;
										} else {
											Log.e(TAG,"not time yet");
											db.close();
											handler.close();
											continue;
										}
									} else {
										// Leaving the near distance resets the timer, so the wait
										// must be spent continuously in range.
										if(prevTime!=-1) {
											SharedPreferences.Editor editor = pref.edit();
											editor.remove("Beacon"+data.id);
											editor.commit();
										}
										db.close();
										handler.close();
										continue;
									}
								} else {
									Log.e(TAG,"Got 2 action event but are same type!");
								}
							}

							for (int idx = 0; idx < data.actionEvents.size(); idx++) {
								BeaconData.ActionEvent ae = data.actionEvents.get(idx);
								
								switch (ae.actionEventType) {
									case BeaconData.ActionEvent.TYPE_WITHIN: {
										// "within" event: trigger once the beacon has been seen for the set minutes
										int minutes = (int)ae.actionMinutes;
										SharedPreferences pref = context.getSharedPreferences("BEACON_WITHIN", Context.MODE_PRIVATE);
										// This timer uses a different preference file and key from
										// the two-event case, so the two never share state.
										prevTime = pref.getLong("BeaconWithin"+data.id,-1);
										if(prevTime==-1) {
											SharedPreferences.Editor editor = pref.edit();
											editor.putLong("BeaconWithin"+data.id, System.currentTimeMillis());
											editor.commit();
										}
										else {
											long currTime = System.currentTimeMillis();
											// For example, with minutes = 5 and prevTime =
											// 1,000,000, checkTime = 1,000,000 + 1000 × 60 × 5 =
											// 1,300,000 milliseconds.
											long checkTime = prevTime + 1000 * 60 * minutes;
											Log.e("","Checking... currTime="+currTime+", checkTime"+checkTime+", minutes="+minutes);
											if(currTime>=checkTime) {
												// hasSentNotification allows only one notification
												// per broadcast, but each matching event is still
												// saved.
												if (!hasSentNotification) {
													hasSentNotification = true;
													sendAction(data, context);
												}
												SharedPreferences.Editor editor = pref.edit();
												editor.remove("BeaconWithin"+data.id);
												editor.commit();
												long result = saveToDatabase(data, db,context);
												myLog(TAG, "insert result = " + result);
											}
										}
									}
										break;
									case BeaconData.ActionEvent.TYPE_NEAR:
										// "near" event: trigger when closer than the set distance
										if (distances[i] < ae.actionDistance) {
											// save before
											// notification
											long result = saveToDatabase(data, db, context);
											myLog(TAG, "insert result = " + result);
											if (!hasSentNotification) {
												
												hasSentNotification = true;
												sendAction(data, context);										
											}
										}
										break;
								}
	
							}
					}
					db.close();
					handler.close();
					}
				}
            }
        }
    };

}
