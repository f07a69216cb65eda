/*
 * Lists the promotions stored in the local SQLite table and lets the user open one or clear them
 * all. onAttach reads the app config, and onCreateView uses it for colours and fonts. onCreateView
 * reloads promoList from the database each time the view is built, wraps it in a
 * PromotionArrayAdapter, and wires row clicks to a DisplayPromoFragment. The adapter and the click
 * listener share that one list, so list positions match list indices. The options menu's clear
 * item empties the table through the handler and then empties the shared list.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.adapter.PromotionArrayAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.PromotionData;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.ArrayList;

public class PromotionListFragment extends Fragment {
	
	/**
	 * Holds the fully qualified class name, used only by the click logging; other log calls use a
	 * literal or empty tag.
	 */
	private final String TAG = PromotionListFragment.class.getName();
	
	PromotionArrayAdapter promoArrayAdapter;
	/**
	 * Shared by the adapter and the click listener, so a clicked position indexes straight into
	 * it; clearListing empties it in place rather than replacing it, which keeps the adapter bound
	 * to the same object.
	 */
	ArrayList<PromotionData> promoList;
	
	ListView listView;
	TextView tvError;
	
	View mainView;
	
    String strCompanyId = "";
    
    /**
     * Height of the default display in pixels, filled in onStart; it stays 0 until then.
     */
    private int screenHeight = 0;
    
    AppConfig config;

	public PromotionListFragment() {
		
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both reads come after super.onAttach, so getActivity() already returns the attached
        // activity; config must be set here before onCreateView uses config.appFont.
        strCompanyId = Util.getConfigFromPreference(getActivity()).companyId;
        config = Util.getConfigFromPreference(getActivity());
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called, so the clear item would not appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// A new list on every view creation means returning from the back stack rereads the table
		// rather than reusing old rows.
		promoList = new ArrayList<PromotionData>();
		
		PromoDatabaseHandler handler = new PromoDatabaseHandler(getActivity());
		SQLiteDatabase db = handler.getWritableDatabase();
		
		String query = "SELECT * FROM " + PromoDatabaseHandler.getDBTableName(getActivity());
        Cursor cursor = null;
        // If rawQuery throws, the error is logged and cursor stays null, so the list stays empty
        // and the error text is left showing.
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException er) {
            Log.e("PromotionListFragment", "Error Opening SQLite = " + er.getMessage());
        }

        if (cursor != null) {
            // Walking from the last row back to the first reverses the query's order: rows
            // returned as A, B, C become list entries C, B, A.
            if(cursor.moveToLast()) {
            	do {
            		
            		PromotionData data = new PromotionData();
            		
            		// Each column name must exist in the table; the values are copied into a fresh
            		// PromotionData per row.
            		data.id = cursor.getString(cursor.getColumnIndex("id"));
            		data.action = cursor.getString(cursor.getColumnIndex("action"));
            		data.actionName = cursor.getString(cursor.getColumnIndex("name"));
            		data.youTubeVideoURL = cursor.getString(cursor.getColumnIndex("youtube_url"));
            		// The video position and size columns are read as integers, the rest as
            		// strings.
            		data.videoXPos = cursor.getInt(cursor.getColumnIndex("video_pos_x"));
            		data.videoYPos = cursor.getInt(cursor.getColumnIndex("video_pos_y"));
            		data.videoXSize = cursor.getInt(cursor.getColumnIndex("video_size_x"));
            		data.videoYSize = cursor.getInt(cursor.getColumnIndex("video_size_y"));
            		data.videoLink = cursor.getString(cursor.getColumnIndex("video_link"));
            		data.message = cursor.getString(cursor.getColumnIndex("message"));
            		data.linkType = cursor.getString(cursor.getColumnIndex("link_type"));
            		data.linkURL = cursor.getString(cursor.getColumnIndex("link_url"));
            		data.product = cursor.getString(cursor.getColumnIndex("product"));
            		data.url = cursor.getString(cursor.getColumnIndex("url"));
            		data.htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
            		data.audioFileUrl = cursor.getString(cursor.getColumnIndex("audio_url"));
            		data.backgroundImageUrl = cursor.getString(cursor.getColumnIndex("background_link"));
            		data.imageToDisplayUrl = cursor.getString(cursor.getColumnIndex("image_display_url"));
            		data.lastViewDate = cursor.getString(cursor.getColumnIndex("last_viewed_date"));
            		
            		Log.e("","got last view date ="+data.lastViewDate);
            		
            		promoList.add(data);
            	} while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        
        promoArrayAdapter = new PromotionArrayAdapter(getActivity(), promoList);
		
		// Inflated with no parent, so the root view gets its layout parameters from the fragment's
		// container later.
		mainView = inflater.inflate(R.layout.viewed_promotion_layout, null);
		
		tvError = (TextView) mainView.findViewById(R.id.tv_error);
		// The error text is hidden only when at least one row was read, so it is left showing for
		// an empty table.
		if (promoList.size() > 0) {
			tvError.setVisibility(View.GONE);
		}
		listView = (ListView) mainView.findViewById(R.id.lv_viewed_promotion);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e("", "Selected:"+position);
				// id and action of the tapped row become the new fragment's arguments under the
				// keys ID and type.
				String value = promoList.get(position).id;
				String type = promoList.get(position).action;
				FragmentManager fragmentManager = getFragmentManager();
		        FragmentTransaction transaction = fragmentManager.beginTransaction();
		        Fragment fragment = new DisplayPromoFragment();
		        // Replacing the container and adding to the back stack lets Back return here,
		        // which rebuilds this view and rereads the table.
		        transaction.replace(R.id.frame_container, fragment);
		        transaction.addToBackStack(null);
		        
		    	Bundle bundle = new Bundle();
		    	bundle.putString("ID", value);
		    	bundle.putString("type", type);
		    	Log.e(TAG, "id=" + value);
				Log.e(TAG, "type=" + type);
		    	// Arguments are attached before commit so they are in place before the new
		    	// fragment is attached.
		    	fragment.setArguments(bundle);
		        
		        transaction.commit();
			}
		});
		
		listView.setAdapter(promoArrayAdapter);
		
		
		
		// The title call depends on the host type; any other activity gets no title change.
		if(getActivity() instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) getActivity()).customizedActionBarTitleAndSlideInMenu("Received Offers");
        } else if(getActivity() instanceof TabMenuActivity) {
            ((TabMenuActivity) getActivity()).customizedActionBarTitleAndBack("Received Offers", "Back");
        }

        // The root view is cast to ViewGroup, so the layout's root must be a view group for the
        // colour change to apply.
        ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);

        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(this.getActivity(), mainView, fontType);
		
		return mainView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    screenHeight = size.y;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        
	}
	
	@Override
	public void onStop() {
		super.onStop();
        
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the clear-promotions menu to the host's options menu when setHasOptionsMenu is on.
		inflater.inflate(R.menu.clear_promotions_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Handles the clear item and consumes the event with true; every other item goes to
	        // the default handling.
	        case R.id.clear_listing:
	            clearListing();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void clearListing() {
		PromoDatabaseHandler handler = new PromoDatabaseHandler(getActivity());
		SQLiteDatabase db = handler.getWritableDatabase();
		// Calls the handler's onDowngrade on a writable database with both versions set to 0, then
		// updates the in-memory state to match.
		handler.onDowngrade(db, 0, 0);
		
		promoList.clear();
		// Clearing the shared list and notifying the adapter redraws the list view with no rows
		// without rebuilding the fragment.
		promoArrayAdapter.notifyDataSetChanged();
	}
}
