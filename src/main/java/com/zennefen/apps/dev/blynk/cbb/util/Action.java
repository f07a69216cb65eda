/*
 * Turns promotion actions and media links into screen changes: it starts the full-screen video and
 * YouTube activities, fills WebViews and ImageViews while toggling which layout is visible, and
 * swaps fragments inside R.id.frame_container. generateAction is the dispatcher, matching a
 * promotion's action string against the constants below and calling the matching helper. Product
 * and category actions go through the inner AsyncTasks, which fetch JSON via WebserviceAssessor,
 * build a bean, serialize it with Gson into fragment arguments and commit a back-stacked
 * transaction. Those tasks and Callback are non-static inner classes, so each is created through a
 * throwaway Action instance. Each task shows the caller's spinner before the request and hides it
 * afterwards.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.Gson;
import com.polites.android.GestureImageView;
import com.zennefen.apps.dev.blynk.cbb.ArticleListFragment;
import com.zennefen.apps.dev.blynk.cbb.CategoryProductFragment;
import com.zennefen.apps.dev.blynk.cbb.FullScreenVideoActivity;
import com.zennefen.apps.dev.blynk.cbb.ListPromotionFragment;
import com.zennefen.apps.dev.blynk.cbb.ProductDetailFragment;
import com.zennefen.apps.dev.blynk.cbb.ProductDetailVersionTwoFragment;
import com.zennefen.apps.dev.blynk.cbb.ProductFragmentDynamic;
import com.zennefen.apps.dev.blynk.cbb.PromotionFragment;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.YoutubeActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.MobileHomeTile;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	
	/**
	 * Fully qualified class name, used as the log tag by the static helpers and both inner tasks.
	 */
	public static String TAG = Action.class.getCanonicalName();
	/**
	 * These action strings are matched with equalsIgnoreCase in generateAction, so letter case in
	 * a promotion's action does not matter; any other value opens the promotion page.
	 */
	public static String LAUNCH_CATEGORY = "Launch Category Page";
	public static String OPEN_PRODUCT_PAGE = "Open product page";
	public static String PLAY_YOUTUBE_VIDEO = "Play youtube video";
	public static String OPEN_PROMOTIONS_PAGE = "Open promotions page";
	public static String RUN_COMPONENT = "Run component";
	
	
	 /**
	  * Shows a still image and streams audio into it. mp must be a new or reset player, because
	  * setDataSource is only legal in the idle state; otherwise the IllegalStateException is
	  * printed and nothing plays.
	  */
	 public static void playAudio( final String audioToPlayUrl,
			  String defaultImageResource, 
			  String message,ImageView imagePhotoVideo,
			  final Context context, final MediaPlayer mp, final LinearLayout standardLayout, 
			  final RelativeLayout videoLayout){
		 
		 // The image goes through the shared Cache loader, with R.drawable.empty as the
		 // placeholder.
		 Cache.get().getImageLoader(context).displayImage(imagePhotoVideo, defaultImageResource, R.drawable.empty, 1080);
		 
		  // MATCH_PARENT with zero margins plus FIT_XY stretches the image over the whole layout,
		  // ignoring its aspect ratio.
		  LinearLayout.LayoutParams backlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		  backlp.setMargins(0, 0, 0, 0);
		  imagePhotoVideo.setLayoutParams(backlp);
		  imagePhotoVideo.setScaleType(ImageView.ScaleType.FIT_XY);
		  
		  try {
			mp.setDataSource(audioToPlayUrl);
			
			// The listener is set before prepareAsync so that start is only called once the player
			// has reached the prepared state.
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					mp.start();
					
				}
			});
			mp.prepareAsync();
			
		} catch (IllegalArgumentException e) {
			
			// Every failure below is only printed; the method goes on and still switches the
			// layouts.
			e.printStackTrace();
		} catch (SecurityException e) {
		
			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {
		
			e.printStackTrace();
		}
	
		  
		  // Runs whether or not the audio setup succeeded, leaving the image layout shown and the
		  // video layout hidden.
		  standardLayout.setVisibility(View.VISIBLE);
		  videoLayout.setVisibility(View.GONE);
	
	 }

	public static void setupVideoView(final String videoToPlayUrl, 
			final String urlBackground, 
			String message, 
			final Context activity, 
			final VideoView previewVideo,
			final ProgressBar spinnerVideo, 
			final int posX, 
			final int posY,
			final int sizeX, 
			final int sizeY,
			final View  videoMainView, 
			final LinearLayout standardLayout, 
			final RelativeLayout videoLayout,
			Display display){
		
		// Playback does not happen in the given VideoView; the URLs and the position and size
		// values are handed to FullScreenVideoActivity as extras.
		Intent intent = new Intent(activity, FullScreenVideoActivity.class);
		// These extra keys must match the ones FullScreenVideoActivity reads.
		intent.putExtra("Video_Link", videoToPlayUrl);
		Log.e("", "video link=" + videoToPlayUrl);
		intent.putExtra("BG_Link", urlBackground);
		intent.putExtra("Size_X", sizeX);
		intent.putExtra("Size_Y", sizeY);
		intent.putExtra("Pos_X", posX);
		intent.putExtra("Pos_Y", posY);
		activity.startActivity(intent);	
		
	}

	
	
	
	public static void playYoutubeVideo(String videoId, String message,
			Activity activity, String linkType, String productUrl, String linkUrl){
		
		// Keeps everything after the first '=': "v=abc123" gives "abc123". With no '=', indexOf
		// returns -1, so substring(0) passes a bare id unchanged. A null videoId throws
		// NullPointerException.
		String id = videoId.substring(videoId.indexOf("=")+1);
		Log.e(TAG, "YOUTUBE ID= " + id);
		
		Intent intent = new Intent(activity, YoutubeActivity.class);
		// linkType, product and linkUrl are forwarded unchanged under these keys for
		// YoutubeActivity.
		intent.putExtra("youtubeId", id);
		intent.putExtra("linkType", linkType);
		intent.putExtra("product", productUrl);
		intent.putExtra("linkUrl", linkUrl);
		intent.putExtra("message", message);
		activity.startActivity(intent);
	}

	/**
	 * Loads the given url in the web view and hides the other layouts.
	 * @param url - The link to go
	 * @param message
	 * @param launchContainer
	 * @param videoLayout
	 * @param standardLayout
	 * @param videoMainView
	 */
	public static void launchWebViewUrl( 
			String url,
			String message,
			final WebView launchContainer,
			final RelativeLayout videoLayout,
			final LinearLayout standardLayout,
			final FrameLayout videoMainView){
		// Loads a remote page in the web view and makes it the only visible view of the four
		// passed in; message is only logged.
		Log.e("util.Action.java","Running Launch URL");
		Log.e("util.action.java", "url=" + url + ", msg=" + message);
		
		// JavaScript on, wide viewport, and pinch zoom without the on-screen zoom buttons.
		WebSettings setting = launchContainer.getSettings();
		setting.setJavaScriptEnabled(true);
	    setting.setUseWideViewPort(true);
	    setting.setBuiltInZoomControls(true);
	    setting.setDisplayZoomControls(false);
		
		// Callback is a non-static inner class, so it needs an enclosing Action instance. Its
		// false return keeps link clicks inside this WebView instead of handing them to another
		// app.
		launchContainer.setWebViewClient(new Action().new Callback());  
		launchContainer.setWebChromeClient(new WebChromeClient());
		launchContainer.loadUrl(url);
		launchContainer.setVisibility(View.VISIBLE);
		videoMainView.setVisibility(View.GONE);
		standardLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Renders the message string itself as HTML; the url parameter is not read. The wide viewport
	 * is off, so the content is laid out to the view's own width.
	 */
	public static void launchWebViewMessage( 
			String url,
			String message,
			WebView launchContainer,
			RelativeLayout videoLayout,
			final LinearLayout standardLayout,
			FrameLayout videoMainView){
		
		WebSettings setting = launchContainer.getSettings();
		setting.setJavaScriptEnabled(true);
	    setting.setUseWideViewPort(false);
	    setting.setBuiltInZoomControls(true);
	    setting.setDisplayZoomControls(false);
		
	    launchContainer.setWebChromeClient(new WebChromeClient() {
	    });

	    launchContainer.setWebViewClient(new WebViewClient(){
	    	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                view.loadUrl(url);
	                return false;
	           }
	    });
		// With a null base URL, the content loads as if from about:blank.
		launchContainer.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
		launchContainer.setVisibility(View.VISIBLE);
		videoMainView.setVisibility(View.GONE);
		standardLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);
	}

	/**
	 * Here the url parameter carries HTML content, not a link. It is rewritten by
	 * Util.changedHeaderHtml before loading, and message is not read.
	 */
	public static void displayHtmlText(
			String url,
			String message,
			WebView launchContainer,
			final RelativeLayout videoLayout,
			final LinearLayout standardLayout,
			final LinearLayout webviewLayout){
		
		WebSettings setting = launchContainer.getSettings();
		// A minimum font size of 18 plus overview mode fits the page to the view with readable
		// text; JavaScript is left at its default.
		setting.setMinimumFontSize(18);
	    setting.setLoadWithOverviewMode(true);
	    setting.setUseWideViewPort(false);
	    setting.setBuiltInZoomControls(true);
	    setting.setDisplayZoomControls(false);
	    
	    launchContainer.setWebChromeClient(new WebChromeClient());
	    Log.e("", "htmlContent = " + url);
	    String changeFontHtml = Util.changedHeaderHtml(url);
	    Log.e("", "changeFontHtml = " + changeFontHtml);
	    launchContainer.loadDataWithBaseURL(null, changeFontHtml, "text/html", "UTF-8", null);
	    
	    launchContainer.setVisibility(View.VISIBLE);
		// Unlike the other web view helpers, this one also shows the webviewLayout container.
		webviewLayout.setVisibility(View.VISIBLE);
		standardLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);
	}	

	// auto open promotion page
	public static void setGoPromotionPage(Fragment fragment){
		
		// Opens a fresh ListPromotionFragment in the container. Adding it to the back stack lets
		// Back return to the calling screen. The fragment must be attached, or getFragmentManager
		// returns null.
		Fragment fr = new ListPromotionFragment();
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		
		transaction.replace(R.id.frame_container, fr);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	//This is for selecting simple html post
	public static void displayImageText(final String urlImage,
			String url, String message, ImageView imagePhotoVideo,
			TextView textForeground, final Context context,
			final RelativeLayout videoLayout, final LinearLayout standardLayout){
		
		// The url parameter is HTML shown as styled text over the image; message is not read.
		Cache.get().getImageLoader(context).displayImage(imagePhotoVideo, urlImage, R.drawable.empty, 500);
		textForeground.setText(Html.fromHtml(url));
		
		textForeground.setVisibility(View.VISIBLE);
		standardLayout.setVisibility(View.VISIBLE);
		videoLayout.setVisibility(View.GONE);
	}	
    
    
	/**
	 * Loads an image asynchronously and adds it as a pinch-zoomable view. mainView must be a
	 * ViewGroup because it is cast when the bitmap arrives.
	 */
	public static void setupZoomFullScreenView(final String backgroundToUrl, final Context context, final View mainView){
		
		ImageLoader loader = new ImageLoader();
		
		loader.setListener(new ImageLoader.OnDoneLoadImageListener() {
			@Override
			public void update(Bitmap bmp) {
				
				// The zoom view is only created once the bitmap has arrived. If mainView was
				// passed as null, the bitmap is recycled because nothing holds it.
				GestureImageView iv = new GestureImageView(context);
				iv.setImageBitmap(bmp);
	   			if(mainView != null){
	   				((ViewGroup) mainView).addView(iv);
	    			Log.e("Action", "loaded bmp in setup zoom full screen view=" + bmp);
	   			}else{
	   				Log.e("Action356", "mainView pass in lost?" + mainView + ", did not set bitmap");
	   				bmp.recycle();
	   			}
			}
		});
		// Starts the download and returns at once, before the image exists.
		loader.execute(backgroundToUrl);
		Log.e("Action", "Loading background Image in zoom view=" + backgroundToUrl);

	}
 
	// load product when click "shop page" in edit box
	public static void setGoProductPage(
			Fragment fragment,
			String productId,
			ProgressBar spinner){
		
		// The task drives the spinner and navigates on its own, so the caller gets nothing back.
		// The "" argument is ignored by doInBackground.
		new Action().new DownloadProductDetail(fragment, productId, spinner).execute("");
		
	}
	
	// load category page when click "shop page". for category mode
	public static void setGoCategoryPage(
			Fragment fragment,
			String category,
			ProgressBar spinner,
			int actionSubCategoriesCount){
		
		// actionSubCategoriesCount only decides which fragment DownloadCategory opens.
		new Action().new DownloadCategory(fragment, category, spinner, actionSubCategoriesCount ).execute();		
	}
	
	// run the action chosen for a promotion
	public static void generateAction(String action, 
			Fragment fragment, 
			ProgressBar spinner, 
			Promotion choosenPromo){
		
		// Checked in this order; a null action throws NullPointerException.
		if(action.equalsIgnoreCase(PLAY_YOUTUBE_VIDEO)){
			
			String linkType = choosenPromo.linkType;
			Action.playYoutubeVideo(
					choosenPromo.youtubeVideoURL,
					choosenPromo.message, 
					fragment.getActivity(), 
					linkType, 
					choosenPromo.product, 
					choosenPromo.linkUrl);
		}
		
		else if(action.equalsIgnoreCase(LAUNCH_CATEGORY)){
			//make download category
			setGoCategoryPage(fragment, choosenPromo.category, spinner, choosenPromo.actionSubcategoriesCount);
		}else if(action.equalsIgnoreCase(OPEN_PRODUCT_PAGE)){
			// The promotion's product field is used as the product id for the detail request.
			setGoProductPage(fragment, choosenPromo.product, spinner);
		}else if(action.equalsIgnoreCase(OPEN_PROMOTIONS_PAGE)){
			  // auto open promotion page
			Action.setGoPromotionPage(fragment);
		}
		
		else if(action.equalsIgnoreCase(Action.RUN_COMPONENT)){
			
			 // The message is only logged; ArticleListFragment is opened with no arguments and,
			 // unlike the other branches, without custom animations.
			 String message = choosenPromo.message;
			 Log.e("", "link=" + choosenPromo.message);
			 
			 FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
			 ft.replace(R.id.frame_container, new ArticleListFragment());
			 ft.addToBackStack(null);
			 ft.commit();

		}
		else{
			// final action
			Gson gson = Util.getGson();
			// Reached for any action that matched none of the constants. The whole promotion is
			// serialized under "choosenPromo" so PromotionFragment can rebuild it.
			String choosenPromoJson = gson.toJson(choosenPromo);
			Fragment fragmentPromo = new PromotionFragment();
			Bundle bundle = new Bundle();
			bundle.putString("choosenPromo", choosenPromoJson);
			fragmentPromo.setArguments(bundle);
			FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			transaction.replace(R.id.frame_container, fragmentPromo);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		
	}
	
	
	// Asyn Task method to download Product
	class DownloadProductDetail extends AsyncTask<String, Void, CommandResponse> {
		
		private ProgressBar spinner;
		private FragmentActivity activity;
		private CommandResponse response;
		private Fragment fragment;
		private String productId;
		
		/**
		 * The activity is read once here, on the calling thread, so the fragment must be attached
		 * when the task is created. onPostExecute later uses that activity for preferences and its
		 * support fragment manager.
		 */
		public DownloadProductDetail(
				Fragment fragment,
				String productId, 
				ProgressBar spinner) {
			
			this.fragment = fragment;
			this.productId = productId;
			this.spinner = spinner;
			this.activity = fragment.getActivity();
		}
		
		protected void onPreExecute() {
			// Do something like display a progress bar
			Log.e(TAG, "INSIDE PRE EXECUTE");
			// onPreExecute runs on the UI thread before the request starts.
			spinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			// Do some work
			try {
				// ResourceManager builds the product request for productId; the execute parameters
				// are ignored.
				response = WebserviceAssessor.getData(ResourceManager.getProductDetailAction(productId), null);
			} catch (IOException | IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				spinner.setVisibility(View.VISIBLE);
			}
			// After an IOException or a non-200 answer, response stays null, and onPostExecute then
			// skips navigation.
			return response;
		}
		
		/**
		 * Expects {"Data":{"Product":{...}}}. A missing key or wrong type anywhere throws
		 * JSONException, which is logged, and no navigation happens.
		 */
		protected void onPostExecute(CommandResponse response) {
			// Do something with response data or failure
			
			if(response != null && response.success){
				try {
					String json = response.message;
					Log.e(TAG, "MESSAGE = " + json);
					JSONObject jObject = new JSONObject(json);
					JSONObject dataObject = jObject.getJSONObject("Data");
					if(dataObject != null){
						JSONObject product = dataObject.getJSONObject("Product");
						
						if(product != null){
							Product prod = new Product();
							prod.allowDelivery = product.getBoolean("AllowDelivery");
							prod.allowPickup = product.getBoolean("AllowPickup");
							prod.attributeSetId = product.getString("AttributeSetId");
							prod.brand = product.getString("Brand");
							prod.description = product.getString("Description");
							prod.id = product.getString("Id");
							prod.isActive = product.getBoolean("IsActive");
							prod.isSearchable = product.getBoolean("IsSearchable");
							prod.name = product.getString("Name");
							// Price is read as a double and narrowed to float.
							prod.price = (float)product.getDouble("Price");
							prod.priceSetId = product.getString("PriceSetId");
							prod.primaryImageUrl = product.getString("PrimaryImageUrl");
							prod.shippingSetId = product.getString("ShippingSetId");
							prod.sku = product.getString("Sku");
							prod.tags = product.getString("Tags");
							prod.balance = product.getInt("Balance");							
							
							// The stored config's productThumbType picks the detail screen: PRICE
							// opens ProductDetailVersionTwoFragment, any other type opens
							// ProductDetailFragment.
							AppConfig config = Util.getConfigFromPreference(activity);
							int choosenType = config.productThumbType;
							Flag.ProductType proType = Flag.ProductType.getType(choosenType);
							Fragment fr = null;
							if (proType == Flag.ProductType.PRICE) {
								fr = new ProductDetailVersionTwoFragment();
							} else {
								fr = new ProductDetailFragment();
							}
							
							Gson gson = new Gson();
							// Both detail fragments receive the product as JSON under
							// "choosenProduct".
							String choosenProduct = gson.toJson(prod);
														
							Bundle bundle = new Bundle();
							bundle.putString("choosenProduct", choosenProduct);
							
							fr.setArguments(bundle);
							FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
							// The new fragment is tagged "Product Detail" inside the container.
							transaction.replace(R.id.frame_container, fr, "Product Detail");
							transaction.addToBackStack(null);
							transaction.commit();
						}						
					}
					
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
			}
			// Sits outside the success check, so the spinner is hidden on every path through
			// onPostExecute.
			spinner.setVisibility(View.GONE);
		}
		
		protected void onCancelled() {
			// When the task is cancelled, AsyncTask calls this instead of onPostExecute, so the
			// spinner is hidden here as well.
			spinner.setVisibility(View.GONE);
		}
	}
	
	
private class DownloadCategory extends AsyncTask<String, Void, CommandResponse> {
		
		private CommandResponse response;
		private Fragment fragment;
		private String categoryId;
		private ProgressBar spinner;
		private int actionCount;
		private FragmentActivity activity;
		
		public DownloadCategory(
				Fragment fragment,
				String category, 
				ProgressBar spinner,
				int actionCount){
			
			this.fragment = fragment;
			this.categoryId = category;
			this.spinner = spinner;
			this.actionCount = actionCount;
			// As in DownloadProductDetail, the activity is read once at construction, so the
			// fragment must be attached then.
			this.activity = fragment.getActivity();
		}
		
		protected void onPreExecute() {
			// Do something like display a progress bar
			spinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			// Do some work
			try {
				// Any exception is caught here. The toast goes through runOnUiThread because
				// doInBackground runs on a worker thread.
				response = WebserviceAssessor.getData(ResourceManager.getCategory(categoryId), null);
			} catch (final Exception e) {
				Log.e(TAG, "e125=" + e.getMessage());
				
				activity.runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(activity, "Error! " + e.getMessage(), Toast.LENGTH_LONG).show();;
					}
				});
			}
			return response;
		}
		
		protected void onPostExecute(CommandResponse response) {
			// Do something with response data or failure
			spinner.setVisibility(View.GONE);
			if(response != null){
				if(response.success){
					try {
						String json = response.message;
						JSONObject jObject = new JSONObject(json);
						// Expects {"Data":{...}} with every field read below. A missing one throws
						// JSONException, which is logged, with no navigation.
						JSONObject dataObject = jObject.getJSONObject("Data");
						
						Category category = new Category();
						category.id = dataObject.getString("Id");
						category.catalogId = dataObject.getString("CatalogId");
						category.parentCategoryId = dataObject.getString("ParentCategoryId");
						category.name = dataObject.getString("Name");
						category.description = dataObject.getString("Description");
						category.imageUrl = dataObject.getString("ImageUrl");
						category.thumbnailImage = dataObject.getString("ThumbnailImage");
						category.inNavigationMenu = dataObject.getBoolean("InNavigationMenu");
						category.groupByBrandInMenu = dataObject.getBoolean("GroupByBrandInMenu");
						category.isActive = dataObject.getBoolean("IsActive");
						category.updatedOn = dataObject.getString("UpdatedOn");
						category.updatedBy = dataObject.getString("UpdatedBy");
						category.subCategoriesCount = dataObject.getInt("SubCategoriesCount");
						category.productsCount = dataObject.getInt("ProductsCount");
						
						Gson gson = Util.getGson();
						
						Fragment fr = null;
						// For example, actionSubcategoriesCount 3 opens CategoryProductFragment
						// and 0 opens ProductFragmentDynamic. Any non-zero count, negatives
						// included, takes the first branch.
						if(actionCount != 0){
							fr = new CategoryProductFragment();
						}else{
							fr = new ProductFragmentDynamic();
						}
						
						Bundle bundle = new Bundle();
						// The category is passed to the fragment as JSON under "category", with a
						// tile that carries the company under "tile".
						bundle.putString("category", gson.toJson(category));
						AppConfig config = Util.getConfigFromPreference(activity);
						// The tile carries only the company id and name from the stored config.
						MobileHomeTile tile = new MobileHomeTile();
						tile.companyId = config.companyId;
						tile.company = config.companyName;
						bundle.putString("tile", gson.toJson(tile));
						fr.setArguments(bundle);
						// Uses the fragment's manager, where DownloadProductDetail used the
						// activity's support manager.
						FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
						transaction.replace(R.id.frame_container, fr);
						transaction.addToBackStack(null);
						transaction.commit();
						
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
					
				}
			}
			
		}
		
		protected void onCancelled() {
			spinner.setVisibility(View.GONE);
		}
	
	}
	
	
private class Callback extends WebViewClient{  
	  
    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
    		// Returning false lets the WebView load the clicked url itself.
    		Log.e("", "Action Callback, false, url=" + url); 
            return false;  
    }  
} 

/**
 * Suppresses the lint check on fragment construction for this nested fragment.
 */
@SuppressLint("ValidFragment")
public static class PlayerYouTubeFrag extends YouTubePlayerSupportFragment {
private YouTubePlayer activePlayer;

	/**
	 * The url is stored in the arguments before init, so the listener can read it through
	 * getArguments once the player is ready.
	 */
	public static PlayerYouTubeFrag newInstance(String url) {
		PlayerYouTubeFrag playerYouTubeFrag = new PlayerYouTubeFrag();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		playerYouTubeFrag.setArguments(bundle);
		playerYouTubeFrag.init();
		return playerYouTubeFrag;
	}
	
	private void init() {
		// initialize comes from YouTubePlayerSupportFragment. The failure callback is empty, so a
		// failed start leaves the player blank without notice.
		initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
			
			}
		
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				activePlayer = player;
				activePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				// When the player restored its own state, the reload is skipped to keep its
				// position; otherwise the video loads from 0 ms.
				if (!wasRestored) 
					activePlayer.loadVideo(getArguments().getString("url"), 0);
			}
		}); 
	}
	
}
	
}
