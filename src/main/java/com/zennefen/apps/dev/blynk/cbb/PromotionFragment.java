/*
 * Shows one promotion received as a Gson JSON argument, choosing its presentation from the
 * promotion's first action string and turning a tap on the root view into the promotion's link.
 * onCreate loads the app config, which later code reads for background colors and the action bar
 * theme. onCreateView decodes the promotion, hands the views to the matching Action helper, sets
 * the host's action bar title and looks in the extra data for a map id. Product details can be
 * fetched by DownloadProductDetail and shown in a nested ProductDetailFragment inside the video
 * container. The MediaPlayer made in onCreateView is shared by the audio helper, the tap handler
 * and onDestroy.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Action;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFragment extends Fragment{
	/**
	 * Log tag used by most of the logging below.
	 */
	private static String TAG = PromotionFragment.class.getName();
	private View mainView;
	
	private ImageView background;
	private RelativeLayout videoLayout;
	private LinearLayout standardLayout;
	private LinearLayout webviewLayout;
	private WebView launchContainer;
	private FrameLayout videoContainer;
	private TextView name;
	private TextView text;
	private Activity activity;
	/**
	 * Created in onCreateView and passed to the audio helper; the tap handler and onDestroy stop
	 * and release it and then set the field to null, so each of them checks for null first.
	 */
	private MediaPlayer mp;
	/**
	 * The promotion's action1, compared without regard to case against the action names below to
	 * pick one presentation.
	 */
	private String promoAction;
	private ProgressBar pBar;
	private VideoView vView;
	private Display display;
	
	
	/**
	 * Decoded from the arguments; stays null when there are no arguments or no choosenPromo
	 * string, and the title and extra data code checks for that.
	 */
	private Promotion promo;
	
	/**
	 * Link kinds matched without regard to case against promo.linkType to set the numeric
	 * linkType.
	 */
	private final String LINK_NONE = "None";
	private final String LINK_OPEN_PRODUCT_PAGE = "Open Product Page";
	private final String LINK_JUMP_TO_URL = "Jump to URL";
	
	/**
	 * Action names matched without regard to case against promo.action1; only PLAY_YOUTUBE_VIDEO
	 * is public.
	 */
	private final String PLAY_AUDIO = "Play audio";
	private final String PLAY_VIDEO = "Play video";
	public final String PLAY_YOUTUBE_VIDEO = "Play youtube video";
	private final String POPUP_MESSAGE = "Popup message";
	private final String SEND_EMAIL = "Send e-mail";
	private final String LAUNCH_URL = "Launch URL";
	private final String OPEN_HTML_VIEW = "Open HTML View";
	private final String OPEN_PRODUCT_PAGE = "Open product page";
	private final String OPEN_PROMOTION_PAGE = "Open promotions page";
	private final String DISPLAY_IMAGE_TEXT = "Display Image+Text";
	private final String DISPLAY_FULL_SCREEN_IMAGE = "Display Full-screen Image";
	
	
	
	private final String RUN_COMPONENT = "Run component";

	
	
	/**
	 * Numeric link kind: 0 for none, 1 for product page, 2 for URL. It stays 0 when promo.linkType
	 * matches none of the three, and the tap handler then does nothing.
	 */
	int linkType = 0;
	
	
	// User and Company Detail Values
	String companyId = "";
	/**
	 * Filled from the stored user's memberId when a user is saved; otherwise it stays empty.
	 */
	String customerId = "";
	String promotionId = "";
	
	
	// This indicates if click through is already sent for this promo
	boolean hasDoneClick = false;
	
	
	private boolean isGoingProductPage = false;
	
	 
	
	
	
	 
	/**
	 * The config is loaded here, before any view is built, because onCreateView reads its product
	 * page color and theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		 config = Util.getConfigFromPreference(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		mainView = inflater.inflate(R.layout.promotion_fragment, container, false);
		
		
		background = (ImageView)mainView.findViewById(R.id.promo_image);
		videoLayout = (RelativeLayout)mainView.findViewById(R.id.video_layout);
		standardLayout = (LinearLayout)mainView.findViewById(R.id.standard_layout);
		webviewLayout = (LinearLayout)mainView.findViewById(R.id.webview_layout);
		videoContainer = (FrameLayout)mainView.findViewById(R.id.video_container);
		launchContainer = (WebView)mainView.findViewById(R.id.launch_container);
		name = (TextView)mainView.findViewById(R.id.promo_name);
		text = (TextView)mainView.findViewById(R.id.promo_description);
		mp = new MediaPlayer();
		vView = (VideoView)mainView.findViewById(R.id.promotion_video_view);
		pBar = (ProgressBar)mainView.findViewById(R.id.promotion_progress_bar);
		
		
		// Kept for the video helper, which receives it together with the promotion's position and
		// size values.
		display = activity.getWindowManager().getDefaultDisplay(); 
		
		
		Bundle bundle = getArguments();
		if(bundle != null)
		{
		    //extract the string
			String choosenPromo = bundle.getString("choosenPromo");
			if(choosenPromo != null){
				
				// this is standard for creating type from the GSON
				Gson gson = new Gson();
				// Decodes the JSON argument into a Promotion; its company id and own id fill the
				// fields used for click-through reporting.
				promo = gson.fromJson(choosenPromo, Promotion.class);
				
				
				companyId = promo.companyId;
				promotionId = promo.id;
				
				User user = Util.getUserFromPreference(getActivity());
				if(user!=null){
					
					Log.e("", "user is not null="+user.memberId);
					customerId = user.memberId;
				}else{
					
					Log.e(TAG, "user is null, user="+user);
				}
				
				
				// At most one branch below runs, chosen by comparing action1 with each action name
				// without regard to case; an unmatched action leaves the inflated layout as it is.
				promoAction = promo.action1;
				Log.e(TAG, "Promo Action="+promoAction);
				
				if(promoAction.equalsIgnoreCase(PLAY_AUDIO))
				{
			        Action.playAudio(promo.audioFileUrl, promo.backgroundImageUrl, promo.message, 
									background, activity, mp, standardLayout, videoLayout);
				}
				else if(promoAction.equalsIgnoreCase(PLAY_VIDEO))
				{
					// The host's back action runs first, then the video helper gets the link, the
					// position and size values, the layouts and the display.
					getActivity().onBackPressed();
						
					
					Action.setupVideoView(promo.videoLink, promo.backgroundImageUrl, promo.message, activity, vView, pBar, promo.videoPosX, promo.videoPosY, promo.videoSizeX, promo.videoSizeY , mainView, standardLayout, videoLayout, display);
					
				}
				else if(promoAction.equalsIgnoreCase(PLAY_YOUTUBE_VIDEO))
				{
					getActivity().onBackPressed();
					 
					Action.playYoutubeVideo(promo.youtubeVideoURL, promo.message, activity, promo.linkType, promo.product, promo.linkUrl);
					
				}
				else if(promoAction.equalsIgnoreCase(POPUP_MESSAGE))
				{
					
				}
				else if(promoAction.equalsIgnoreCase(SEND_EMAIL))
				{
					
				}
				else if(promoAction.equalsIgnoreCase(LAUNCH_URL))
				{
					// A URL containing youtube.com opens ShowYoutubePageActivity with the link and
					// a page title, which is the banner label when present and the action name
					// otherwise; any other URL goes to the web view helper.
					if(promo.url.contains("youtube.com"))
					{
						activity.onBackPressed();
						
						Intent intent = new Intent(activity, ShowYoutubePageActivity.class);
						
						intent.putExtra("Youtube Link", promo.url);
						
						if(promo.bannerLabel != null){
							
							intent.putExtra("Page Title", promo.bannerLabel);
							
						}else{
							
							intent.putExtra("Page Title", promo.actionName);
							
						}
						
						startActivity(intent);
						
					}else{
					
					Action.launchWebViewUrl(promo.url, promo.message, launchContainer, videoLayout, standardLayout, videoContainer);
					}
					
				}
				else if(promoAction.equalsIgnoreCase(OPEN_HTML_VIEW))
				{
					Action.displayHtmlText(promo.htmlContent, promo.message, launchContainer, videoLayout, standardLayout, webviewLayout);
					
					
					// Tints the web view with the configured product page background after the
					// HTML helper has set it up.
					launchContainer.setBackgroundColor(ColorChanger.getRGB(config.productPagesBgColor));
					
					
				}
				else if(promoAction.equalsIgnoreCase(OPEN_PRODUCT_PAGE))
				{
					Action.setGoProductPage(PromotionFragment.this, promo.product, pBar);
					
				}
				else if(promoAction.equalsIgnoreCase(OPEN_PROMOTION_PAGE))
				{
					Action.launchWebViewMessage(null, promo.message, launchContainer, videoLayout, standardLayout, videoContainer);
				}
				else if(promoAction.equalsIgnoreCase(DISPLAY_IMAGE_TEXT))
				{
					Action.displayImageText(promo.imageToDisplayURL, promo.htmlContent, promo.message, background, text, activity, videoLayout, standardLayout);
				}
				else if(promoAction.equalsIgnoreCase(DISPLAY_FULL_SCREEN_IMAGE))
				{
					// Full-screen images hide the name, description and standard image so only the
					// zoom view set up by the helper stays in view.
					Action.setupZoomFullScreenView(promo.backgroundImageUrl, activity, mainView);
					
					name.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
					background.setVisibility(View.GONE);
					
				}
				else if(promoAction.equalsIgnoreCase(RUN_COMPONENT))
				{
					
					// there no action for this one, yet.
				}
				
				
				//determine the link type of the promotion
				
				if(promo.linkType.equalsIgnoreCase(LINK_NONE)){

					linkType = 0;
				}else if(promo.linkType.equalsIgnoreCase(LINK_OPEN_PRODUCT_PAGE)){
					linkType = 1;
				}else if(promo.linkType.equalsIgnoreCase(LINK_JUMP_TO_URL)){
					linkType = 2;
				}
				

				// youtube video has no touch action
				
				if(!promoAction.equalsIgnoreCase(PLAY_YOUTUBE_VIDEO)){
					// Taps are not wired for YouTube playback, so a tap on the view does nothing
					// for that action.
					setupTouch();
				}
			    
			}
		} 
				
		 
		
		// A sliding menu host gets the promotion's title, or "Promotions" when no promotion was
		// decoded; a tab host always gets "Promotions". Both get a "Back" label.
		if(getActivity() instanceof SlidingMenuActivity){
			
			if(promo != null){
				
				
				if(promo.title == null){
					
					
					// A null title becomes empty text, so the action bar never receives null even
					// when the banner label is also null.
					promo.title = "";
					
				}
				
				// bannerLabel is preferred as the title, with the promotion's own title used when it
				// is null.
				((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndBack(promo.bannerLabel != null ? promo.bannerLabel : promo.title, "Back");
			}else{
				
				((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndBack("Promotions", "Back");
			}
			
			
		}else if(getActivity() instanceof TabMenuActivity){
			((TabMenuActivity)getActivity()).customizedActionBarTitleAndBack("Promotions", "Back");
		}
		
		
		if(promo != null){
		Log.e(TAG, "promo.extraData="+promo.extraData);
		if(promo.extraData != null && !promo.extraData.equalsIgnoreCase("")){
			Log.e(TAG, "true="+promo.extraData.contains("\"mapID\":"));
			// Only a map id written like the sample below is recognised: the pattern includes the
			// space and opening quote, and the value ends at the first quote-brace pair.
			if(promo.extraData.contains("\"mapID\":")){
				
				// this only works for sample extra data
				// {"mapID": "3"}
				
				
				String start = "\"mapID\": \"";
				
				
				String end = "\"}";
				
				int st = promo.extraData.indexOf(start);
				int en = promo.extraData.indexOf(end);
				
				Log.e("", "st,en="+st+","+en);
				if(st != -1 && en != -1){
					// Worked example for {"mapID": "3"}: the start pattern is found at index 1 and
					// is 10 characters long, so the value begins at 11; the closing quote-brace is
					// at 12, giving substring(11, 12), which is "3".
					String mapid = promo.extraData.substring(st+start.length(), en);
					
					Log.e(TAG, "mapid="+mapid);
					
					
					
					// When a map id is found, the right-hand text of the action bar's custom view
					// is shown as "Map" and colored for the configured theme.
					ActionBar bar = getActivity().getActionBar();
					 
					View view = bar.getCustomView();
					
					TextView tv = (TextView)view.findViewById(R.id.custom_text_right);
					tv.setVisibility(View.VISIBLE);
					tv.setText("Map");
					tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.e("", "clicked map");
						}
					});
					Util.changeTextColorActionBar(tv, Flag.Theme.getTheme(config.theme), getActivity());
					
				}
				
				
			}
			
			
		}else if(!TextUtils.isEmpty(promo.action)){
			
		}
		}
		
		// Applied last, after the branches above, so the configured background covers the whole
		// inflated view.
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
			
		
		return mainView;
	}
	
	private void hideVideoView(){
		((View)mainView.findViewById(R.id.video_layout)).setVisibility(View.GONE);
	}
	
	
	/**
	 * Starts the product download; the empty argument is not read, because doInBackground takes
	 * the product from promo.product.
	 */
	private void setGoProductPage(){
		
			DownloadProductDetail download = new DownloadProductDetail();
			download.execute("");
		 
	}
	
	
	private void setupTouch(){
		
		// The whole root view acts as the link. With linkType 0 a tap does nothing; otherwise it
		// stops the player and swaps in TabActionFragment carrying the link fields.
		mainView.setOnClickListener(new View.OnClickListener() {

			
			
			@Override
			public void onClick(View v) {
				
				
				if(linkType != 0){
					if(mp != null){

						// Stopping and releasing here keeps audio from playing on under the new
						// fragment; setting the field to null stops onDestroy from calling stop on
						// a released player.
						mp.stop();
						mp.release();
						mp = null;
					}


					Fragment fr = new TabActionFragment();

					Bundle bundle = new Bundle();
					// The raw link type string is passed on, not the numeric linkType.
					bundle.putString("linkType", promo.linkType);
					bundle.putString("product", promo.product);
					bundle.putString("message", promo.message);
					bundle.putString("linkUrl", promo.linkUrl);
					fr.setArguments(bundle);

					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
					// Added to the back stack, so Back brings this promotion back into the frame
					// container.
					transaction.replace(R.id.frame_container, fr);
					transaction.addToBackStack(null);
					transaction.commit();


				}
				
			}
		});
		
	}
	
	
	
	@Override
	public void onPause() {
		
		super.onPause();
		// Forwards the fragment's lifecycle to the web view so its content is paused and resumed
		// along with the fragment.
		launchContainer.onPause();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		launchContainer.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any video and releases any player still held, then clears both fields.
		if(vView != null){
			vView.stopPlayback();
			vView = null;
		}
		
		if(mp != null){
			
			mp.stop();
			mp.release();
			mp = null;
		}
		
	}
	
	
	/**
	 * Downloads one product's details off the UI thread and shows them in a nested
	 * ProductDetailFragment.
	 */
	private class DownloadProductDetail extends AsyncTask<String, Void, CommandResponse> {
		
		
		@Override
		public void onPreExecute(){
			
		}

		@Override
		protected CommandResponse doInBackground(String... args) {
			
			CommandResponse cr = null;
			
			try{
			
				// Any exception while building or sending the request is logged and null is
				// returned, which onPostExecute treats as nothing to show.
				String strReq = ResourceManager.getProductDetail(promo.product);

			
				cr = WebserviceAssessor.getData(strReq, null);
			
			}catch(Exception e){
				Log.e(TAG, "e548="+e.getMessage());
			}
			return cr;
		}
	
		
		// When this method is finished, the main UI thread will execute this
		// This means we can now update UI elements
		@Override
		public void onPostExecute(CommandResponse cr){
			
			// A null or unsuccessful response shows nothing and leaves the current layout as it
			// is.
			if(cr != null && cr.success){
				
				
				Product prd = new Product();
				
				
				
				String res = cr.message;
				try{
					
					JSONObject jObj = new JSONObject(res);
					
					// The product sits under Data and then Product in the response.
					jObj = jObj.getJSONObject("Data");
					
					jObj = jObj.getJSONObject("Product");
					
					
					prd.id = jObj.getString("Id");
					prd.sku = jObj.getString("Sku");
					prd.name = jObj.getString("Name");
					
					
					// Price, Balance and Weight may be JSON null, which getString returns as the
					// text "null"; those fields keep 0 instead of being parsed.
					float price = 0;
					String strPrice = jObj.getString("Price");
					if(!strPrice.equalsIgnoreCase("null")){
						price = Float.parseFloat(strPrice);
					}
					prd.price = price;
					prd.primaryImageUrl = jObj.getString("PrimaryImageUrl");
					prd.description = jObj.getString("Description");
					prd.isActive = jObj.getBoolean("IsActive");
					prd.isSearchable = jObj.getBoolean("IsSearchable");
					prd.attributeSetId = jObj.getString("AttributeSetId");
					prd.priceSetId = jObj.getString("PriceSetId");
					prd.allowDelivery = jObj.getBoolean("AllowDelivery");
					prd.allowPickup = jObj.getBoolean("AllowPickup");
					prd.tags = jObj.getString("Tags");
					prd.brand = jObj.getString("Brand");   

					Log.e(TAG, "***PROMO ACTION NAME = " + promo.actionName);
					// The promotion's action name is copied onto the product for the detail page.
					prd.actionName = promo.actionName;
					
					
					int balance = 0;
					String strBalance = jObj.getString("Balance");
					if(!strBalance.equalsIgnoreCase("null")){
						balance = Integer.parseInt(strBalance);
					}
					prd.balance = balance;
					
					
					float weight = 0;
					String strWeight = jObj.getString("Weight");
					if(!strWeight.equalsIgnoreCase("null")){
						weight = Float.parseFloat(strWeight);
					}
					prd.weight = weight;
					
				}catch(JSONException e){
					Log.e("PromotionFragment", "Error in loading product="+e.getMessage());
				}
				
				Fragment fr = new ProductDetailFragment();
				
				// this is standard for creating type from the GSON
				Gson gson = new Gson();
				
				 
				// The product goes to the detail fragment as JSON under choosenProduct.
				String choosenProduct = gson.toJson(prd);
				
				 
				
				Bundle bundle = new Bundle();
				bundle.putString("choosenProduct", choosenProduct);
				fr.setArguments(bundle);
				
				
				try{

					// go to product detail page
					getFragmentManager().beginTransaction()
										.replace(R.id.video_container, fr, "Product Detail")
										.commit(); 
					
				
					
					videoContainer.setVisibility(View.VISIBLE);
					standardLayout.setVisibility(View.GONE);
					videoLayout.setVisibility(View.GONE);
					
					
				}catch(Exception e){
					// A failed transaction is only logged, and the layouts keep their visibility
					// from before.
					Log.e(TAG, "e663="+e.getMessage());
				}
				
				
				
			}
			
		}
		
	}
	
	// This asynchronous task will send a click through data to the server
	// for statistical data purposes
	private class GetClickThrough extends AsyncTask<String, Void, Void> {

		/**
		 * params must hold four strings in this order: company id, customer id, duration,
		 * promotion id, as sendClickThrough builds them. A failed request or missing response ends
		 * up only logged.
		 */
		@Override
		protected Void doInBackground(String... params) {
			
			
			
			String companyId = params[0];
			String customerId = params[1];
			String actionDuration = params[2]; 
			String promotionId = params[3];
			
			
			try{
			

				CommandResponse cr = WebserviceAssessor.getData(ResourceManager.getPromoClickThrough(companyId, customerId,actionDuration,promotionId), null);	
					
				Log.e(TAG, "send click through success = "+cr.success); 
				
			}catch(Exception e){
				Log.e(TAG, "e540="+e.getMessage());
			}
			return null;
		}
	}
	
	// This asynchronous task will send a No click through data to the server
	// for statistical data purposes
	private class GetNoClickThrough extends AsyncTask<String, Void, Void> {

		/**
		 * Takes the same four parameters in the same order as GetClickThrough, but builds the
		 * no-click-through request from them.
		 */
		@Override
		protected Void doInBackground(String... params) {
			
			
			String companyId = params[0];
			String customerId = params[1];
			String actionDuration = params[2]; 
			String promotionId = params[3];
			
			
			try{
			
				
			 
				CommandResponse cr = WebserviceAssessor.getData(ResourceManager.getPromoNoClickThrough(companyId, customerId,actionDuration,promotionId), null);	
					
				Log.e(TAG, "send no click through success = "+cr.success);
					 
			}catch(Exception e){
				Log.e(TAG, "e522="+e.getMessage());
			}
			return null;
		}
	}
	
	
	
 
	
	/**
	 * Fetches actions by id and, for each entry in the Data array, looks in its ExtraData for the
	 * same mapID pattern as onCreateView to show the Map label.
	 */
	class DownloadAction extends AsyncTask<String, Void, CommandResponse> {
		
		Context context;
		
		public DownloadAction(Context context){
			this.context = context;
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			
			// Only the first parameter, the action id, is read.
			String actionId = params[0];
			
			Log.e("PromotionFragment.DownloadAction", "starting download action id="+actionId);
			
			
			
			CommandResponse cr = null;
			String strRequest = ResourceManager.getActionById(actionId);
			try{
				
				cr = WebserviceAssessor.getData(strRequest, null);

			}catch (Exception e) {
				Log.e("DownloadAction", "e342=" + e.getMessage());
			}

			return cr;
		}

		
		
		// When this method is finished, the main UI thread will execute this
		// This means we can now update UI elements
		
		public void onPostExecute(CommandResponse cr) {
			
			if (cr != null) {

				if (cr.success) {


					String msg = cr.message;

					try {

						JSONObject resObj = new JSONObject(msg);
						JSONArray campaigns = resObj.getJSONArray("Data");

						for (int i = 0; i < campaigns.length(); i++) {

							JSONObject camObj = campaigns.getJSONObject(i);

							String strData = camObj.getString("ExtraData");
							
							
							String start = "\"mapID\": \"";
							
							
							String end = "\"}";
							
							// Same start and end patterns and substring rule as in onCreateView; a
							// later matching entry repeats the same label setup.
							int st = strData.indexOf(start);
							int en = strData.indexOf(end);
							
							Log.e("", "st,en="+st+","+en);
							if(st != -1 && en != -1){
								String mapid = strData.substring(st+start.length(), en);
								
								Log.e(TAG, "mapid="+mapid);
								
								
								// The task can finish after the fragment has left its activity, so
								// the action bar is touched only while an activity is attached.
								if(getActivity() != null){
								ActionBar bar = getActivity().getActionBar();
								 
								TextView tv = (TextView)bar.getCustomView().findViewById(R.id.custom_text_right);
								tv.setVisibility(View.VISIBLE);
								tv.setText("Map");
								tv.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Log.e("", "clicked map");
										
									}
								});
								Util.changeTextColorActionBar(tv, Flag.Theme.getTheme(config.theme), getActivity());
								}
								
							}

							
						}

					} catch (JSONException e) {

						Log.e("PromotionFragment.DownloadAction", "e390" + e.getMessage());

					}

				}

			}

		}
	}
	
	
  
	
/**
 * Loaded in onCreate; read for the product page background color and the theme of the Map label.
 */
AppConfig config;
	
	 /**
	  * Counts elapsed time by running a one-second countdown that restarts itself from onFinish
	  * and adds 1000 ms to totalTime each time; after three rounds totalTime is 3000.
	  */
	 public class TimerCount extends CountDownTimer {

	        public long totalTime = 0;
	       

	        public TimerCount() { 
	            // A one-second total with a one-second interval, so each round ends in a single
	            // finish.
	            super(1000,1000);

	           

	        }

	        @Override
	        public void onFinish() {
	           
	            totalTime = totalTime + 1000;
	              
	            Log.e(TAG, "Counting time ="+totalTime);
	            this.start();
	        }
	 
	        @Override
	        public void onTick(long and) {
	           
	        }
	 }
	 
	 
	 // for giving click through
	 public void sendClickThrough(String companyId, String customerId,int actionDuration,String promotionId)
	 {
		 
		 // hasDoneClick lets this send only once per fragment instance; later calls log nothing
		 // and send nothing.
		 if(!hasDoneClick){
			 
			 // Order must match what GetClickThrough reads; the duration is sent as decimal text,
			 // so 12 becomes "12".
			 String[] str = {companyId, customerId,actionDuration+"",promotionId};
			 GetClickThrough g = new GetClickThrough();
			 g.execute(str);
			 hasDoneClick = true;
			 
			 Log.e(TAG, "Sending click through");
			 Log.e(TAG, "companyId="+companyId);
			 Log.e(TAG, "customerId="+customerId);
			 Log.e(TAG, "promotionId="+promotionId);
			 Log.e(TAG, "actionDuration(seconds)="+actionDuration);
			 
		 }
	 }
	 
	 // for giving no click through
	 public void sendNoClickThrough(String companyId, String customerId,int actionDuration,String promotionId)
	 {
		 // Unlike sendClickThrough there is no once-only flag, so each call sends another report.
		 String[] str = {companyId, customerId, actionDuration+"",promotionId};
		 GetNoClickThrough g = new GetNoClickThrough();
		 g.execute(str);
		 
		 Log.e(TAG, "Sending no click through");
		 Log.e(TAG, "companyId="+companyId);
		 Log.e(TAG, "customerId="+customerId);
		 Log.e(TAG, "promotionId="+promotionId);
		 Log.e(TAG, "actionDuration(seconds)="+actionDuration);
	 }
	 
}
