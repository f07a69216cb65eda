/*
 * Shows a full-screen splash whose logo, background and two button images come from the AppConfig
 * stored in preferences, then opens the configured menu screen after a timer. onCreate starts
 * three AsyncTasks. DownloadImageRatio sizes the logo and then chains DownloadSlidingImage to load
 * it. DownloadAllImage fills the background and both buttons. The SimpleTimeCounter callback calls
 * goToMenuType. The counter field is shared with onDestroy, which cancels and nulls it, so
 * navigation is skipped once the activity is destroyed.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.SimpleTimeCounter;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.Map;

public class SplashActivity extends Activity implements Animation.AnimationListener{

	private static String TAG = SplashActivity.class.getCanonicalName();
	/**
	 * Loaded in onCreate with this activity as listener; started in onResume and started again
	 * once the logo image has been loaded.
	 */
	private Animation slideDownAnimation;
	private ImageView slidingLogo,moreFeatureImage,startShoppingImage;
	private FrameLayout mainLayout;
	private MediaPlayer playerStart,playerStop;
	private String urlLogo;

	/**
	 * Null after onDestroy; goToMenuType checks this before navigating.
	 */
	private SimpleTimeCounter counter;
	/**
	 * displayWidth is the display width in pixels and becomes the logo's layout width.
	 */
	private int actualScreen,displayWidth;
	private int smallestWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Full-screen flag and hidden action bar are applied before setContentView.
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();
		// Keeps only the screen size class bits of screenLayout.
		actualScreen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ;
		Util.getWidthFromScreenMetrics(this);
		setContentView(R.layout.splash_activity);

		playerStart = MediaPlayer.create(getApplicationContext(), R.raw.free_golf_drive_wav_sound);
		playerStop = MediaPlayer.create(getApplicationContext(), R.raw.swing_golf_club_and_hit_ball);

		slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
		slideDownAnimation.setAnimationListener(this);
		// Overrides whatever duration the XML animation declares with 1000 ms.
		slideDownAnimation.setDuration(1000);
		
		// Final so the timer callback below can pass it to goToMenuType.
		final AppConfig config=Util.getConfigFromPreference(this);

		// get layout from xml
		mainLayout = (FrameLayout) findViewById(R.id.layout_background);
		// Setting a listener makes the layout clickable, so taps on the background are consumed
		// without action.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		
		slidingLogo = (ImageView) findViewById(R.id.sliding_logo);
		urlLogo = config.logoImage;
		Log.e(TAG, "START BUTTON = " + config.startButtonImage);
		Log.e(TAG, "MY BUTTON = " + config.myButtonImage);
		// Only the ratio task starts here; it starts the logo download itself after sizing the
		// view.
		new DownloadImageRatio().execute(urlLogo);

		// Passed in order start background, start button, my button; DownloadAllImage stores them
		// in slots 1, 2 and 3.
		new DownloadAllImage().execute(config.startBackgroundImage, config.startButtonImage,config.myButtonImage);
		new DownloadBlurBackgroundImage().execute(config.blurBackgroundImage);
		
		startShoppingImage = (ImageView) findViewById(R.id.start_shopping_image);
		// Design coordinates below are scaled by this width on both axes.
		float smallestWidth = Util.getWidthFromScreenMetrics(this);
		Float startX=config.startButtonX;
		Float startY=config.startButtonY;
		int startWidth=getResources().getDimensionPixelSize(R.dimen.start_splash_width);
		int startHeight=getResources().getDimensionPixelSize(R.dimen.start_splash_height);
		// Without both coordinates the button keeps the position and size from the layout XML.
		if(startX !=null && startY!=null){
			FrameLayout.LayoutParams paramStart = new FrameLayout.LayoutParams(startWidth,startHeight);
			// Coordinates are on a 640 by 1136 design grid; e.g. startX 320, startY 568 and width
			// 720 give left (320/640)*720 = 360 and top (568/1136)*720 = 360.
			int left= (int) ((startX/640)*smallestWidth);
			int top= (int) ((startY/1136)*smallestWidth);
			paramStart.setMargins(left, top, 0, 0);
			startShoppingImage.setLayoutParams(paramStart);
		}
		
		startShoppingImage.setVisibility(View.VISIBLE);
		startShoppingImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
			}
		});

		moreFeatureImage = (ImageView) findViewById(R.id.more_features);
		Float moreX=config.myButtonX;
		Float moreY=config.myButtonY;
		int moreWidth=getResources().getDimensionPixelSize(R.dimen.more_splash_width);
		int moreHeight=getResources().getDimensionPixelSize(R.dimen.more_splash_height);
		// Same placement rule as the start button, using the my-button coordinates.
		if(moreX !=null && moreY !=null){
			FrameLayout.LayoutParams paramStart = new FrameLayout.LayoutParams(moreWidth,moreHeight);
			int left= (int) ((moreX/640)*smallestWidth);
			int top= (int) ((moreY/1136)*smallestWidth);
			paramStart.setMargins(left, top, 0, 0);
			moreFeatureImage.setLayoutParams(paramStart);
		}
		moreFeatureImage.setVisibility(View.VISIBLE);
		moreFeatureImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Read after setContentView and before any task's onPostExecute runs, which uses it to
		// size the logo.
		displayWidth=getWindowManager().getDefaultDisplay().getWidth();
		
		// config is captured so the menu choice uses the values read at creation.
		counter=new SimpleTimeCounter(2, new SimpleTimeCounter.OnTimeUpListener() {
			@Override
			public void onTimeUp() {
				goToMenuType(config);
			}
		});
		if(counter !=null){
		counter.start();
		}

	}
	
	/**
	 * Maps config.menuType through Flag.MenuType.getMenu and opens the matching activity, then
	 * clears the image loader cache. SLIDING and TAB finish the splash. BLACK opens
	 * TabMenuActivity without finishing, so the splash stays on the back stack.
	 */
	private void goToMenuType(AppConfig config){
		int menuType=config.menuType;
		Flag.MenuType menu=Flag.MenuType.getMenu(menuType);
		// A null counter means onDestroy already ran, so nothing is started.
		if(counter !=null){
		switch (menu) {
		case SLIDING:
			Intent intent = new Intent(SplashActivity.this, SlidingMenuActivity.class);
			startActivity(intent);
			SplashActivity.this.finish();
			break;
		case TAB:
			Intent intent1 = new Intent(SplashActivity.this, TabMenuActivity.class);
			startActivity(intent1);
			SplashActivity.this.finish();
			break;
		case BLACK:
			Intent intent2 = new Intent(SplashActivity.this, TabMenuActivity.class);
			startActivity(intent2);
			break;

		}
		
		String companyId=Util.getConfigFromPreference(this).companyId;
		// Clears the shared image loader cache after the next screen has been launched.
		Cache.get().getImageLoader(this).clearCache();

		}
	}

	/**
	 * Cancelling and nulling the counter stops the timer and makes any late goToMenuType call a
	 * no-op.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(counter !=null){
			counter.cancel();
			counter=null;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	/**
	 * The logo is made visible only when the slide begins.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		slidingLogo.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the logo slides in again each time the activity returns.
		slidingLogo.startAnimation(slideDownAnimation);
	}

	/**
	 * Loads the logo URL into slidingLogo through the cached image loader, with R.drawable.empty
	 * and 220 as extra arguments. Errors are only logged, and onPostExecute replays the slide
	 * animation either way.
	 */
	private class DownloadSlidingImage extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			try {
				String imageUrl = (String) params[0];

				Cache.get().getImageLoader(SplashActivity.this).displayImage(slidingLogo, imageUrl,R.drawable.empty,220);
			} 

			catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));	
			}
			return null;
		}

		protected void onPostExecute(Object response) {
			slidingLogo.startAnimation(slideDownAnimation);
		}
	}
	
	/**
	 * Asks the image loader for the logo's pixel size as a map with "Image Height" and "Image
	 * Width" keys. onPostExecute then sizes slidingLogo to full display width at that aspect ratio
	 * and starts DownloadSlidingImage with the same URL.
	 */
	private class DownloadImageRatio extends AsyncTask<String, Void, Map<String,Integer>> {
		
		/**
		 * Stays null when the lookup throws, which sends onPostExecute to its error log branch.
		 */
		private Map <String,Integer> response;
		private String imageUrl;
		
		@Override
		protected Map<String,Integer> doInBackground(String... params) {

			try {
				imageUrl = params[0];
				 response=Cache.get().getImageLoader(SplashActivity.this).getImageParamsBasedOnImageRatio(imageUrl, slidingLogo, displayWidth);
			} 

			catch (Exception e) {
				Log.e(TAG, "e338" +e.getMessage());	
			}
			return response;
		}

		@Override // response is a map
		protected void onPostExecute(Map<String, Integer> response) {
			if(response!=null){
			Integer height=response.get("Image Height");
			Integer width=response.get("Image Width");
			// Height over width keeps the aspect ratio; e.g. 300 by 600 gives 0.5, and with
			// displayWidth 1080 the logo is 540 pixels tall.
			float scale=(float)height/(float)width;
			float scaledHeight=scale*displayWidth;
			Log.e(TAG, "SCALE = " +scaledHeight);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displayWidth, (int) scaledHeight);
			slidingLogo.setLayoutParams(params);
			// Started only after sizing, so the image loads into a view that already has its final
			// size.
			new DownloadSlidingImage().execute(imageUrl);
			}
			else{
				Log.e(TAG, "e358=response is null...something wrong");
			}
		}
	}
	
	private class DownloadBlurBackgroundImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {

			String url=params[0];

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if(bmp !=null){
				Log.i(TAG, "Blur Image has been in the file cache");

			}
			
		}
	}

	/**
	 * Downloads the three splash bitmaps off the UI thread and applies them in onPostExecute. Slot
	 * 0 of the result array is never filled.
	 */
	private class DownloadAllImage extends AsyncTask<String, Void, Bitmap[]> {
		private Bitmap[] images;

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before doInBackground runs, with four slots so indices 1 to
			// 3 can be used.
			images=new Bitmap[4];
		}

		@Override
		protected Bitmap[] doInBackground(String... params) {

			try {
				String backGroundUrl = params[0];
				String startBackground=params[1];
				String myButtonImage=params[2];

				Bitmap bmpBackground = null;
				// An empty URL leaves its slot null. A null URL throws, the catch logs it, and
				// that slot and every later one stay null.
				if (!backGroundUrl.isEmpty()) {
					// Each URL gets its own new ImageLoader rather than the cached one.
					bmpBackground = new ImageLoader(SplashActivity.this).getBitmap(backGroundUrl,1080);	
				}
				images[1]=bmpBackground;
				
				Bitmap bmpStartBackground=null;
				if(!startBackground.isEmpty()){
					bmpStartBackground= new ImageLoader(SplashActivity.this).getBitmap(startBackground,100);
				}
				
				images[2]=bmpStartBackground;
				
				Bitmap bmpMyButton=null;
				if(!myButtonImage.isEmpty()){
					bmpMyButton= new ImageLoader(SplashActivity.this).getBitmap(myButtonImage,100);

				}
				images[3]=bmpMyButton;
							
			} catch (Exception e) {
				Log.e("SplashActivity", "error210=" +e.getMessage());
			}

			return images;
		}

		@Override
		protected void onPostExecute(Bitmap[] bmps) {
			// The array always has four slots, so this branch always runs. A null slot gives an
			// empty background drawable or clears that image view.
			if(bmps.length!=0){

			Drawable background = new BitmapDrawable(getResources(),bmps[1]);
			mainLayout.setBackground(background);
			startShoppingImage.setImageBitmap(bmps[2]);
			moreFeatureImage.setImageBitmap(bmps[3]);
			}
		}
	}
}
