/*
 * Handles geofence broadcasts. On an "enter" event it saves the geofence id and an in-geofence
 * flag through Util, then scans the geofence table for rows whose ID matches. A matching row is
 * kept only if the current time is inside its ValidityStart to ValidityEnd window. A kept row is
 * copied into the promo table unless a promo with that id is already stored. Each newly stored
 * promo is shown as a dialog over SlidingMenuActivity.ctx when that is set, or otherwise as a
 * notification that opens DisplayPromoActivity. On an "exit" event only the flag is cleared, and
 * the saved inside-geofence id keeps its last value.
 */
package com.zennefen.apps.dev.blynk.cbb.staticreceivers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.DisplayPromoActivity;
import com.zennefen.apps.dev.blynk.cbb.SlidingMenuActivity;
import com.zennefen.apps.dev.blynk.cbb.geofence.GeofenceDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.NotificationPopUp;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GeofenceReceiver extends BroadcastReceiver {

	public static final String TAG = "GeofenceReceiver";
	
	/**
	 * Both date parses share this pattern, which expects a space between the date and the time;
	 * that is why the "T" separator is replaced with a space before each parse.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.e(TAG, "Intent Action="+action);
		
		// Any other action is ignored, and the comparison ignores case; the event-type extra read
		// below uses the key "event type", which contains a space.
		if(action.equalsIgnoreCase("geofence_action")){
			String event_type = intent.getStringExtra("event type");
		
			if(event_type.equalsIgnoreCase("enter")){
				String geofenceId = intent.getStringExtra("geofenceId");
				
				Log.e(TAG,"calling add geofence with id=" + geofenceId);
				// The flag and id are saved before the database is read, so they change even when
				// no row turns out to be valid.
				Util.setIsInGeofence(context, true);
				Util.setInsideGeofenceId(context, geofenceId);
				
		        GeofenceDatabaseHandler geoHandler = new GeofenceDatabaseHandler(context);
		    	SQLiteDatabase db = geoHandler.getReadableDatabase();
		    	
		    	String query = "SELECT * FROM " + GeofenceDatabaseHandler.getDBTableName(context); 
		    	Cursor cursor = db.rawQuery(query, null);
		    	// The time is taken once, so every row is compared against the same instant.
		    	Calendar nowTime = Calendar.getInstance();
		    	
		    	// Every row is visited, but after the first insert its id is in the promo table,
		    	// so later rows with the same ID are found as existing and skipped.
		    	while(cursor.moveToNext()){
		    		String strStart = "";
		    		String strEnd = "";
		    		String strTriggered = geofenceId;
		    		String strData = cursor.getString(cursor.getColumnIndex("ID"));
		    		// Geofence ids are matched ignoring case, both here and in the promo lookup
		    		// below.
		    		if(strTriggered.equalsIgnoreCase(strData)){
		    			//calculate start and end time.
		    			strStart = cursor.getString(cursor.getColumnIndex("ValidityStart"));
		    			strEnd = cursor.getString(cursor.getColumnIndex("ValidityEnd"));
		    			 
		    			
		    			// If either parse throws, the exception is only logged, and the row goes
		    			// on to the insert as if it were in its window.
		    			try{
		    				strStart = strStart.replace("T", " ");
		    				Date startDate = df.parse(strStart);
		    				Calendar cStart = Calendar.getInstance();
		    				cStart.setTime(startDate);
		    				
		    				// A negative result means now is before the start, so the row is
		    				// skipped. The start instant itself counts as valid.
		    				if(nowTime.compareTo(cStart)<0){
		    					//now is before the start time.
		    					Log.e("","now is before the start time");
		    					continue;
		    				}else{
		    					//now is after the start time.
		    					//if now is before the end time, then it might still be valid
		    					strEnd = strEnd.replace("T", " ");
	    						Date endDate = df.parse(strEnd);
	    						Calendar cEnd = Calendar.getInstance();
	    						cEnd.setTime(endDate);
	    						// The end is exclusive: when now equals the end instant, the row
	    						// is already treated as expired.
	    						if(nowTime.compareTo(cEnd)>=0){
	    							//now is after the end time
	    							Log.e("","now is after the end time");
	    							continue;
	    						}else{
	    							//now is before the end time
	    							//this is still valid
	    						}
		    				}
		    				
		    			}catch (Exception e) {
		    				// just continue, in a dangerous way
		    				Log.e("calc GF validity","error71="+e.getMessage());
						}
		    			
		    			//add the content to the db
		    			
		    			Log.e(TAG, "in matched id!");
		    			//need to check if promo_db exists, if it does, has the id already been in there.
		    			//if the id has already been in one db record, do nothing. (the user might still be in the same geofence. but it's not new)
		    			
		    			PromoDatabaseHandler promoHandler = new PromoDatabaseHandler(context);
		    			// The query counts sqlite_master entries named after the promo table,
		    			// which tells whether that table exists before it is read.
		    			SQLiteDatabase pdb = promoHandler.getWritableDatabase();
		    			String strTest = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+ 
		    						PromoDatabaseHandler.getDBTableName(context)+"'";
		    			Cursor testCursor = pdb.rawQuery(strTest, null);
		    			boolean isExist = false;
		    			if (testCursor.moveToNext()) {
		    	        	int numOfTable = testCursor.getInt(0);
		    	        	// A count of 0 means the table is missing, so the handler's onCreate
		    	        	// is run on this open database. isExist then stays false and the row
		    	        	// is inserted.
		    	        	if(numOfTable!=0){
		    	        		strTest = "SELECT * FROM "+PromoDatabaseHandler.getDBTableName(context);
		    	        		Cursor pCursor = pdb.rawQuery(strTest, null);
		    	        		// Linear scan over all stored promos that stops at the first id
		    	        		// equal, ignoring case, to the triggered geofence.
		    	        		while(pCursor.moveToNext()){
		    	        			String existId = pCursor.getString(pCursor.getColumnIndex("id"));
		    	        			
		    	        			if(existId.equalsIgnoreCase(strTriggered)){
		    	        				//the id for this geofence has already been in the db. 
		    	        				isExist = true;
		    	        				break;
		    	        			}
		    	        		}
		    	        		pCursor.close();
		    	        	}else{
		    	        		Log.e("","Error! no tables? NumTable="+numOfTable);
		    	        		promoHandler.onCreate(pdb);
		    	        	}
		    	        	
		    	        }
		    			testCursor.close();
		    			
		    			// Only an id not yet in the promo table is inserted and announced.
		    			// Entering the same geofence again changes nothing beyond the Util state.
		    			if(!isExist){
			    			ContentValues cv = new ContentValues();
			    			String msg_title = cursor.getString(cursor.getColumnIndex("GeofenceName"));
			    			String msg_text = cursor.getString(cursor.getColumnIndex("ActionName"));
			    			String msg_text2 = cursor.getString(cursor.getColumnIndex("Message"));
			    			// Kept in its own local so the "View" listener below can capture it
			    			// after the cursor has moved on.
			    			String dataId = cursor.getString(cursor.getColumnIndex("ID"));
			    			
			    			cv.put("id", cursor.getString(cursor.getColumnIndex("ID")));
			    			cv.put("name", msg_title);
			    			cv.put("type", 0);//type=0 == normal
			    			cv.put("video_link", cursor.getString(cursor.getColumnIndex("Videolink")));
			    			cv.put("background_link", cursor.getString(cursor.getColumnIndex("BackgroundImageURL")));
			    			cv.put("video_pos_x", cursor.getInt(cursor.getColumnIndex("VideoPosX")));
			    			cv.put("video_pos_y", cursor.getInt(cursor.getColumnIndex("VideoPosY")));
			    			cv.put("video_size_x", cursor.getInt(cursor.getColumnIndex("VideoSizeX")));
			    			cv.put("video_size_y", cursor.getInt(cursor.getColumnIndex("VideoSizeY")));
			    			cv.put("message", cursor.getString(cursor.getColumnIndex("Message")));
			    			cv.put("action", cursor.getString(cursor.getColumnIndex("Action")));
			    			Log.e("GeofenceReceiver", "geofence put in action = " + cursor.getString(cursor.getColumnIndex("Action")));
			    			cv.put("html_content", cursor.getString(cursor.getColumnIndex("HTMLContent")));
			    			cv.put("url", cursor.getString(cursor.getColumnIndex("URL")));
			    			cv.put("youtube_url", cursor.getString(cursor.getColumnIndex("YoutubeVideoURL")));
			    			cv.put("audio_url", cursor.getString(cursor.getColumnIndex("AudioFileURL")));
			    			cv.put("product", cursor.getString(cursor.getColumnIndex("Product")));
			    			cv.put("image_display_url", cursor.getString(cursor.getColumnIndex("ImageToDisplayURL")));
			    			cv.put("link_type", cursor.getString(cursor.getColumnIndex("LinkType")));
			    			cv.put("link_url", cursor.getString(cursor.getColumnIndex("LinkURL")));
			    			cv.put("category", cursor.getString(cursor.getColumnIndex("Category")));
			    			cv.put("action_subcategory_count", cursor.getString(cursor.getColumnIndex("ActionSubcategoriescount")));
			
			    			
			    			
			    			// The returned row id, which SQLiteDatabase.insert sets to -1 on
			    			// failure, is passed on below as the notification id.
			    			long id = pdb.insert(PromoDatabaseHandler.getDBTableName(context), null, cv);
			    			
			    			//show notification to the user as well
			    			
			    			if (SlidingMenuActivity.ctx != null) {
								AlertDialog.Builder adb = new AlertDialog.Builder(SlidingMenuActivity.ctx);
								adb.setTitle(msg_text);
								adb.setMessage(msg_text2);
								adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								
								// "View" passes the geofence ID to
								// SlidingMenuActivity.showActionFragment; "Cancel" has an empty
								// listener, so it only closes the dialog.
								adb.setPositiveButton("View", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SlidingMenuActivity.showActionFragment(dataId);
									}
								});
								adb.show();
							}else{
								// The promo's insert row id becomes the notification id, and the
								// notification is built to open DisplayPromoActivity with the
								// geofence ID and the label "geofence".
								NotificationPopUp.sendNotification(msg_text, msg_text2, context, 
										DisplayPromoActivity.class, dataId, "geofence", (int)id);
							}
		    			}
		    		}
		    		
		    	}
		    	// The geofence cursor, its database and its handler are closed once all rows have
		    	// been scanned.
		    	cursor.close();
		    	db.close();
		    	geoHandler.close();
				
			}else if(event_type.equalsIgnoreCase("exit")){
				String geofenceId = intent.getStringExtra("geofenceId");
				Log.e(TAG,"calling remove geofence with id=" + geofenceId);
				// Exit clears only the flag and does not read the database.
				Util.setIsInGeofence(context, false);
			}
		}
	}
}
