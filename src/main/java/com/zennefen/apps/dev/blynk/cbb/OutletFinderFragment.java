/*
 * Shows one company's outlets on a Google map and in a sliding list sorted by distance from the
 * device. onCreate takes a last known fix from the network or GPS provider and registers for
 * updates, which onPause and onStop remove again. onCreateView checks Play services, sets up the
 * host activity's bar and menu, and starts DownloadAllStores, which parses the outlets into
 * allStores, fills the list and builds a CustomMapFragment. Pin images load in DownloadImage
 * tasks, and the map is attached only when the startedNum and completedNum counters meet, either
 * at once or through the listener. The expand icon and list taps slide the list panel with
 * ExpandAnimation and keep the expand flag in step.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zennefen.apps.dev.blynk.cbb.adapter.OutletFinderAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.MapPosition;
import com.zennefen.apps.dev.blynk.cbb.bean.Store;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.CustomMapFragment;
import com.zennefen.apps.dev.blynk.cbb.util.ExpandAnimation;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutletFinderFragment extends Fragment implements LocationListener{
	//======================== Private Variables =================================================

	private static String TAG = OutletFinderFragment.class.getCanonicalName();



	//======================== Local Variables ===================================================

	//Host activity
	private Activity activity;

	//As our class extends from Fragment, we need to make its own View
	private View mainView;

	//View components for map 
	private CustomMapFragment customMap;
	/**
	 * Last fix from getLocation; null when no provider is enabled, no fix is cached or the lookup
	 * threw. It is passed both to DownloadAllStores and to each new map fragment.
	 */
	private Location currentLocation;
	private LocationManager locationManager;

	// flag for location provider status
	private boolean canGetLocation;

	//View components for ListView
	private TextView noLocations;
	private TextView totalOutlets;
	private ListView listView;
	private RelativeLayout slideContainer;
	
	//Smart Phone or Tablet
	private int actualScreen;
	private float smallestWidth;

	// Expand_Icon
	private boolean expand;

	//configuration data
	private AppConfig config;

	//All stores retrieved
	private List<Store> allStores;

	//company whose outlets are shown
	private String companyId;
	
	private boolean isBottom;
	/**
	 * ONE_MILE is the number of miles in one metre; ONE_KM turns metres into kilometres and is the
	 * one used for outlet distances.
	 */
	private static double ONE_MILE = 0.00062137119;
	private static double ONE_KM = 0.001;



	//======================== Superclass Override Methods =======================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		expand = false;
		
		activity = this.getActivity();
		// Masking keeps only the size bits of screenLayout, so the switch in onCreateView can
		// compare them with the SIZE_ constants.
		actualScreen = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		smallestWidth =  Util.getWidthFromScreenMetrics(activity);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		canGetLocation = false;
		// getLocation also registers this fragment as a LocationListener, so onLocationChanged can
		// refresh currentLocation until onPause.
		currentLocation = getLocation();
		Log.e(TAG, "currentLocation = " + currentLocation);
		config = Util.getConfigFromPreference(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without Play services the error dialog is shown and whatever mainView holds is returned,
		// null before the first inflate; dismissing the dialog pops the back stack.
		if(!checkGooglePlayServicesAvailability()) {
			return mainView;
		}
		mainView = inflater.inflate(R.layout.outlet_finder_fragment, container, false);

		// Created before the download starts, because onPostExecute clears and fills this list and
		// the collapse click reads it again.
		allStores = new ArrayList<Store>();
		
		//action bar menu customization 
		if(activity instanceof TabMenuActivity){
			TabMenuActivity sc = (TabMenuActivity)activity;
			final ImageView findIcon = (ImageView) activity .findViewById(R.id.find_us_icon);
			final TextView findText = (TextView) activity .findViewById(R.id.find_text);
			sc.changeColor(findIcon,findText);
			Util.showTabMenu(getActivity());
		}
		else{
            Util.hideTabMenu(getActivity());	
		}
	    if(activity instanceof SlidingMenuActivity){
           SlidingMenuActivity sc = (SlidingMenuActivity)activity;  
           sc.customizedActionBarTitleAndSlideInMenu("Locations");
	    }else if(activity instanceof TabMenuActivity){
			  TabMenuActivity sc = (TabMenuActivity)activity;  
			  sc.customizedActionBarTitle("Locations");
		    }
		// Normal screens inflate the layout a second time and replace mainView before any view is
		// looked up; other sizes keep the first inflation.
		switch (actualScreen) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			Log.e(TAG, "ACTUAAAALLL WIDTH Normal");
			mainView = inflater.inflate(R.layout.outlet_finder_fragment, container, false);
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			Log.e(TAG, "ACTUAAAALLL WIDTH Large ");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:  
			break;
		default:
			Log.e(TAG, "Screen size is neither large, normal or small");
			break;
		}
		noLocations = (TextView) mainView.findViewById(R.id.no_locations);

		listView =(ListView) mainView.findViewById(R.id.nearby_outlet);
		
		// set the bottom margin of listView
		if(activity instanceof SlidingMenuActivity){
			RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, 
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
						llParams.setMargins(0, 0, 0, 0);
						llParams.addRule(RelativeLayout.BELOW,R.id.total_outlet_container);
			listView.setLayoutParams(llParams);
		}
		totalOutlets = (TextView) mainView.findViewById(R.id.total_nearby_outlet);
		slideContainer = (RelativeLayout)mainView.findViewById(R.id.slide_container);
		
		// set the margin top of slideContainer
		if(activity instanceof SlidingMenuActivity){
			FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(slideContainer.getLayoutParams());
			int marginTop = (int) activity.getResources().getDimension(R.dimen.outlet_slide_margin_top_sliding);
			llParams.setMargins(0, marginTop, 0, 0);
			slideContainer.setLayoutParams(llParams);
		}
		//get config from preferences
		config = Util.getConfigFromPreference(activity);
		// companyId picks which outlet list ResourceManager builds the request for.
		companyId = config.companyId;
		Log.e(TAG, "COMP ID= " + companyId);
		//get all stores

		new DownloadAllStores().execute(currentLocation);

		// Starts the panel animation once as the page opens.
		showHideStoreAnimation();
		final ImageView iconExpand = (ImageView) mainView.findViewById(R.id.icon_expand);
		iconExpand.setImageResource(R.drawable.navigation_expand);
		iconExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideStoreAnimation();
				// Collapsing builds a new map fragment from the current stores, and shows it once
				// its pin images are in, as the first one is.
				if(expand){
					iconExpand.setImageResource(R.drawable.navigation_expand);
					// Rebuilding positions starts fresh DownloadImage tasks, whose constructors
					// raise startedNum before the check below. So when a pin URL is set, the
					// counters differ and the new listener attaches the map later.
					List<MapPosition> positionList = getAllOutletPositions(allStores);

					customMap = CustomMapFragment.newInstance(activity, currentLocation, 
							positionList, 12f);
					listener = new OnCompleteLoading() {

						@Override
						public void onComplete() {
							addMapFragment();
						}
					};
					if(completedNum == startedNum){
						addMapFragment();
					}
					expand = false;
				}
				else{
					iconExpand.setImageResource(R.drawable.navigation_collapse);
					expand = true;
				}
			}
		});
		String fontPath = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.finder_frame), fontPath);
		return mainView;
	}

	/**
	 * Builds an ExpandAnimation on slideContainer from actualScreen, smallestWidth and lessValue,
	 * which is actualScreen minus a pixel dimension picked by host type. For example, size bucket
	 * 2 and a scale of 200 give -198.
	 */
	private void showHideStoreAnimation() {
		//The view height
		int scale;
		if(activity instanceof TabMenuActivity)
			scale = (int) activity.getResources().getDimension(R.dimen.outlet_slide_scale_tab);
		else
			scale = (int) activity.getResources().getDimension(R.dimen.outlet_slide_scale_sliding);
		
		int lessValue = actualScreen - scale;
		ExpandAnimation expandAni = new ExpandAnimation(slideContainer, actualScreen, actualScreen, smallestWidth, actualScreen, lessValue);
		slideContainer.startAnimation(expandAni);
	}

	//======================== Local Methods =====================================================

	private void generateNearByStoreList(final List<Store> allStores){


		OutletFinderAdapter adapter = new OutletFinderAdapter(activity, allStores, R.layout.outlet_finder_adapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Store item = allStores.get(position);
				// getMap may be null before the map is ready. The camera then stays put, but the
				// panel still toggles.
				GoogleMap map = customMap.getMap();
				if(map != null){
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(item.latitude, item.longitude), 17f));					
				}
				showHideStoreAnimation();
				expand = true;
			}
		});
	}

	/**
	 * Makes one MapPosition per store, titled with the store name. When the configured pin URL is
	 * set, not blank and not the text "null", each position starts with no image and gets one
	 * DownloadImage task. Otherwise the default marker is decoded for each store.
	 */
	private List<MapPosition> getAllOutletPositions(List<Store> allStore) {
		List<MapPosition> positions = new ArrayList<MapPosition>();
		for(Store store : allStore){
			Double latitude = store.latitude;
			Double longitude = store.longitude;
			LatLng position = new LatLng(latitude, longitude);
			MapPosition  pos = new MapPosition();
			pos.position = position;
			pos.title = store.name;
				
			String url = config.outletFinderPinImageURL;
			// when user does not have their own custom image
			// default blynk image resource will be used
			Bitmap img = null;
			if(url != null && !(url).equalsIgnoreCase("null") 
					&& !(url).trim().isEmpty()){
				// The constructor raises startedNum, so the counters show a pending download from
				// this point.
				DownloadImage task = new DownloadImage(pos);
				task.execute(url);
			}else{
			    img = BitmapFactory.decodeResource(
			    		activity.getResources(), R.drawable.map_marker_small);
			}

			pos.imageResource = img;
			positions.add(pos);
		}
		return positions;
	}

	/**
	 * The passed location is ignored; getLocation reads the cached fixes again and registers for
	 * updates once more.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currentLocation  = getLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Updates are dropped on both pause and stop, so no callbacks reach the fragment while it
		// is hidden.
		locationManager.removeUpdates(OutletFinderFragment.this);
	}

	@Override
	public void onStop() {
		super.onStop();
		locationManager.removeUpdates(OutletFinderFragment.this);
	}

	/*****
	 * This method will return Location object based on current location
	 *******/
	public Location getLocation() {
		Location loc = null;
		try {
			locationManager = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);
			// getting GPS status
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// getting network status
			boolean  isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!isGPSEnabled && !isNetworkEnabled) {
				Toast.makeText(activity, "No network provider is enabled",
						Toast.LENGTH_LONG).show();
			} else {
				this.canGetLocation = true;
				// First get location from Network Provider
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							1000,
							1, this);
					Log.d("Network", "Network Enabled");
					if (locationManager != null) {
						loc = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (loc != null) {
							loc.getLatitude();
							loc.getLongitude();
						}
					}
				}
				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// GPS is registered and read only if the network step left loc null.
					if (loc == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								1000,
								1, this);
						Log.d("GPS", "GPS Enabled");
						if (locationManager != null) {
							loc = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (loc != null) {
								loc.getLatitude();
								loc.getLongitude();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loc;
	}
	
    /**
     * startedNum counts DownloadImage tasks created and completedNum counts those finished. Both
     * are only changed on the main thread and never reset, so equal values mean no pin download is
     * pending.
     */
    int startedNum = 0;
    int completedNum = 0;
	/**
	 * Set by DownloadAllStores or by the collapse click, and called by the last DownloadImage to
	 * finish.
	 */
	OnCompleteLoading listener;
	/**
	 * Loads one pin image in the background into the MapPosition it was given.
	 */
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		private MapPosition mPos;

		public DownloadImage(MapPosition mPos) {
			this.mPos = mPos;
			startedNum++;
        }
		
	    @Override
	    protected Bitmap doInBackground(String... link) {
	    	Bitmap scaledBitmap;
	    	// Compact layouts load pins at size 120, other layouts at size 70. The activity field
	    	// stays set when the user has left this page before the pins load.
	    	if(config.layoutPageStyle.equalsIgnoreCase("compact")){
	    		scaledBitmap = new ImageLoader(activity).getBitmap(link[0], 120);
	    	} else {
	    		scaledBitmap = new ImageLoader(activity).getBitmap(link[0], 70);
	    	}
	        return scaledBitmap;
	        
	    }

	    @Override
	    public void onPostExecute(Bitmap bmp) {
	    	// Only the task that brings completedNum up to startedNum calls the listener, so the
	    	// map is added once per batch.
	    	mPos.imageResource = bmp;
	        completedNum++;
	        if(completedNum == startedNum){
	        	if(listener != null){
	        		listener.onComplete();
	        	}
	        }
	    }
	}
	/**
	 * Fetches the company's outlets in the background. An exception is logged and leaves response
	 * null.
	 */
	private class DownloadAllStores extends AsyncTask<Location, Void, CommandResponse> {
		private CommandResponse response;
		private Location currLoc;
		@Override
		protected CommandResponse doInBackground(Location ... params)  {
			try {

				currLoc = params[0];
				response = WebserviceAssessor.getData(ResourceManager.getCompanyOutlets(companyId), 
						null);

			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} 

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			// On a null or failed response nothing changes: the list stays empty and no map is
			// added.
			if ((response != null) && (response.success)){
				allStores.clear();
				try {		
					String json = response.message;
					// Expects a JSON object with a "Data" array. Each entry must carry every key
					// read below, or a JSONException ends the parse before the list or map is
					// shown.
					JSONArray outletDatas = new JSONObject(json).getJSONArray("Data");	
					for(int i = 0;i<outletDatas.length(); i++){
						Store store = new Store();
						JSONObject  jObject = outletDatas.getJSONObject(i);		
						store.id = jObject.getString("Id");
						store.companyId = jObject.getString("CompanyId");
						store.name = jObject.getString("Name");
						store.address1 = jObject.getString("Address1");
						store.address2 = jObject.getString("Address2");
						store.longitude = jObject.getDouble("Longitude");
						store.latitude = jObject.getDouble("Latitude");
						store.phone = jObject.getString("Tel");
						store.imageUrl = jObject.getString("ImageUrl");
						
						// A bare Location serves only as the target for distanceTo.
						Location destStore = new Location("");
						destStore.setLatitude(store.latitude);
						destStore.setLongitude(store.longitude);
						// With no last known fix the outlet has no distance.
						if(currLoc != null){
							// distanceTo gives metres, and ONE_KM scales them to kilometres, so
							// 2500 m becomes 2.5. Without a fix, tempDistance keeps its default.
							float distanceTo = currLoc.distanceTo(destStore);
							double distanceInMile = distanceTo * ONE_KM;
							store.tempDistance = distanceInMile;
						}
						allStores.add(store);
					}
					if(!allStores.isEmpty()){
						
						// nearest first, when a fix gave the distances
						if(currLoc != null){
							Collections.sort(allStores, Store.StoreComparator);
						}
						List<MapPosition> positionList = getAllOutletPositions(allStores);
						
						// Uses the field currentLocation, which onLocationChanged may have updated
						// since the task started.
						customMap = CustomMapFragment.newInstance(activity, currentLocation, 
								positionList, 12f);
						// add the map once all pin images are downloaded
						if(completedNum == startedNum){
							addMapFragment();
						} else {
							listener = new OnCompleteLoading() {
								
								@Override
								public void onComplete() {
									addMapFragment();
								}
							};
						}
						
						// Picks "outlet" for exactly one store and "outlets" for more; the empty
						// case is handled below.
						if(allStores.size()>1){
							totalOutlets.setText(allStores.size()+" outlets");
						}
						else totalOutlets.setText(allStores.size()+" outlet");

						generateNearByStoreList(allStores);
					}
					else {
						// An empty Data array shows the message and hides the list.
						String html = "There are no <b>locations</b> found";
						noLocations.setText(Html.fromHtml(html));
						noLocations.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				} catch (JSONException jsonE){
					Log.e(TAG, "ALOHAAA== " + jsonE.getMessage());
				}catch (Exception e) {
					Log.e(TAG, "ALOHAAA== " + e.getMessage());
				}
			}	
		}


	}
	/**
	 * Returns true only for ConnectionResult.SUCCESS. Any other status shows Play services'
	 * non-cancelable error dialog with request code 69.
	 */
	public boolean checkGooglePlayServicesAvailability(){
		boolean isAvailable = false;
		// Checking status
		int googlePlayServiceAvailability = 
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity());

		if (googlePlayServiceAvailability != ConnectionResult.SUCCESS) {
			// Cannot find Google Play Service
			// Google Play should be updated.
			Dialog dialog = null;

			// show the error dialog; dismissing it closes this page
			dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServiceAvailability,  getActivity(),  
					69);
			dialog.setCancelable(false);  
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {  
				public void onDismiss(DialogInterface dialogInterface) {  
					exitPage();
				}
			});

			dialog.show();
		}
		else {
			Log.e("GooglePlayServicesUtil Check", "Result is: "
					+ googlePlayServiceAvailability);
			isAvailable = true;
		}
		return isAvailable;
	}
	/**
	 * This method will close this fragment.
	 */
	private void exitPage(){
		this.getFragmentManager().popBackStack();
	}
	/**
	 * Skipped once the fragment has lost its activity, since downloads can finish after the user
	 * leaves. replace() lets a rebuilt map take the old one's place in R.id.map.
	 */
	private void addMapFragment(){
		if(getActivity()!=null){

			getChildFragmentManager().beginTransaction().
			replace(R.id.map, customMap).commit();
		}
	}
}
