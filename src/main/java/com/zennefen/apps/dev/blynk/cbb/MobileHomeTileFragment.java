/*
 * Builds a home screen of image tiles and web banners inside one vertical LinearLayout.
 * MobileHomeProcess fetches the tile and category JSON, getDisplayView turns each active tile into
 * a FrameLayout (holding a ViewFlipper for scrolling tiles), and startAnimation appends those
 * frames with divider views. Appending then starts a chain of AsyncTasks, each launching the next
 * from its onPostExecute: the Instagram post, fixed banner one, fixed banner two, and then the
 * blog category index, which fans out one DownloadTagInfo per chosen category. Every banner is
 * inserted into the same container by child index, so where it lands depends on the tiles and
 * dividers already there. Tapping a tile goes through goToNextPage, and tapping a banner opens a
 * MyWebViewFragment.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.MobileHomeTile;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Action;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileHomeTileFragment extends Fragment {

	private static String TAG = MobileHomeTileFragment.class.getCanonicalName();
	private static String PERFORM_ACTION = "Perform Action";
	/**
	 * Added to a frame's id to give its ViewFlipper an id of its own. getDisplayView and
	 * startAnimation must both compute abs(rowNumber + 1) the same way, or the flipper is never
	 * found and never started.
	 */
	private static int FlIPPER = 1;

	private View mainView;
	private FragmentActivity activity;
	private AppConfig config;
	private List<MobileHomeTile> mobileHome;
	private String companyIds;
	private ProgressBar spinner;
	private TextView textError;
	private LinearLayout layoutContainer;
	private ActionBar actionBar;

	private List<Category> categories;
	private MobileHomeProcess mobileTask;
	private RelativeLayout mDrawerList;
	private DrawerLayout mDrawerLayout;

	private SlidingMenuActivity sc;
	private ImageView slidingIconInBanner;

	/**
	 * Single-image tile downloads that are still running. Each DownloadImage removes itself when
	 * it finishes, and onDestroyView cancels whatever is left.
	 */
	private ArrayList<DownloadImage> downloadImageTasks = new ArrayList<DownloadImage>();
	/**
	 * Divider thickness in dp, converted to pixels each time a divider view is created.
	 */
	private int dividerHeightDP = 2;

	/**
	 * Needs a host with an action bar, because getActionBar is used without a null check.
	 * dispWidth is the full screen width in pixels, and every tile and banner is sized from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		actionBar = activity.getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		mobileHome = new ArrayList<MobileHomeTile>();
		categories = new ArrayList<Category>();
		
		DisplayMetrics displayMetrics = activity.getResources()
				.getDisplayMetrics();
		dispWidth = displayMetrics.widthPixels;

		Log.e("", "dispWidth="+dispWidth);
	}

	private int dispWidth;

	/**
	 * Reads config from preferences again on every view creation, themes the action bar and wires
	 * the drawer icon, then starts MobileHomeProcess. That task fills layoutContainer
	 * asynchronously, after this method has already returned the still-empty view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		config = Util.getConfigFromPreference(activity);

		activity.invalidateOptionsMenu();
		actionBar.setDisplayShowCustomEnabled(true);

		mainView = inflater.inflate(R.layout.mobile_home_tile_fragment,
				container, false);

		// sc and the drawer fields are set only for a SlidingMenuActivity host. The non-tab branch
		// below calls sc, so the host must be either a TabMenuActivity or a SlidingMenuActivity.
		if (activity instanceof SlidingMenuActivity) {
			sc = (SlidingMenuActivity) activity;
			mDrawerLayout = sc.mDrawerLayout;
			mDrawerList = sc.mDrawerList;

			slidingIconInBanner = (ImageView) mainView
					.findViewById(R.id.sliding_icon_inside_banner);
			slidingIconInBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					SlidingMenuActivity act = (SlidingMenuActivity) getActivity();
					// A custom menu replaces the DrawerLayout; otherwise the icon toggles the
					// drawer open or closed.
					if (act.isUsingCustomMenu) {
						act.openCustomDrawer();
					} else {

						if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
							mDrawerLayout.closeDrawer(mDrawerList);
						} else {
							mDrawerLayout.openDrawer(mDrawerList);
						}
					}
				}
			});

		}

		// change the colour the action bar based on the theme
		Flag.Theme theme = Flag.Theme.getTheme(config.theme);
		Util.setActionBarBackground(theme, activity, actionBar);

		 // The compact style hides the status bar and casts the host without a check, so it needs
		 // a SlidingMenuActivity host. The local sc here shadows the field.
		 if (config.layoutPageStyle.equalsIgnoreCase("compact")) {
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			SlidingMenuActivity sc = (SlidingMenuActivity) activity;
			sc.customizedActionBarTitleAndSlideInMenu("", true, true);
		} else {
			// Tab hosts highlight their home tab's icon and text and show the tab bar.
			if (activity instanceof TabMenuActivity) {
				TabMenuActivity sc = (TabMenuActivity) activity;
				sc.customizedActionBar();
				
				ImageView homeIcon = (ImageView) activity.findViewById(R.id.product_icon);
				TextView homeText = (TextView) activity.findViewById(R.id.product_text);
				
				sc.changeColor(homeIcon, homeText);
				
				Util.showTabMenu(activity);
			} else {
				sc.customizedActionBar();
			}
		}

		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		
		// companyIds is the value MobileHomeProcess passes to ResourceManager.homeTile to build
		// the tile request.
		companyIds = config.companyId;
		Log.e(TAG,"company ID= "+companyIds);
		layoutContainer = (LinearLayout) mainView
				.findViewById(R.id.layout_container);
		textError = (TextView) mainView.findViewById(R.id.error);

		// Kept in a field so onStop can cancel it and onStart can start a fresh one.
		mobileTask = new MobileHomeProcess();
		mobileTask.execute();
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
		
		return mainView;
	}

	/**
	 * Builds one FrameLayout per active tile in list order and hands them all to startAnimation.
	 * Inactive tiles are skipped but still use up an index, so index i keeps pointing at the same
	 * tile in mobileHome, which goToNextPage reads. A null list adds nothing and leaves the error
	 * text as it is.
	 */
	private void getDisplayView(List<MobileHomeTile> nMobileHome) {

		List<FrameLayout> frames = new ArrayList<FrameLayout>();

		if (nMobileHome != null) {

			textError.setVisibility(View.GONE);

			for (int i = 0; i < nMobileHome.size(); i++) {

				final MobileHomeTile tile = nMobileHome.get(i);
				
				Log.e("","name="+tile.label+", isActive="+tile.isActive);

				if (tile.isActive == true) {

					FrameLayout frame = new FrameLayout(activity);
					// The row number becomes the frame id, which startAnimation uses to look up
					// the flipper inside the frame.
					frame.setId(tile.rowNumber);

					final int index = i;

					float imgHeight = tile.imageHeight;
					float imgWidth = tile.imageWidth;
					Log.e(TAG,"IMAGE HEIGHT= "+imgHeight+", IMAGE WIDTH= "+imgWidth);
					// The height keeps the image's aspect ratio at full screen width. A 600-wide,
					// 300-high image on a 1080-pixel screen gives 300 / 600 * 1080 = 540. An
					// imageWidth of 0 (the optInt default) makes this float division Infinity or
					// NaN, which the int cast turns into Integer.MAX_VALUE or 0.
					float scale = ((imgHeight / imgWidth) * dispWidth);
					Log.e(TAG,"SCALE = "+scale);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							dispWidth, (int) scale);
					
					frame.setLayoutParams(params);
					// index is captured per tile, so each frame opens its own tile.
					frame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Log.e(TAG,"*****ONCLICK");
							goToNextPage(index, categories);
						}
					});
					
					if (tile.isScrolling == true) {
						
						Log.e(TAG,"SCROLIIINNGGG");

						ViewFlipper flipper = new ViewFlipper(activity);
						
						flipper.setId(Math.abs(FlIPPER + frame.getId()));
						Log.e(TAG,"ID START = "+flipper.getId());
						
						flipper.setLayoutParams(new FrameLayout.LayoutParams(
								1100, (int) scale));
						// Values under 1000 are multiplied by 1000 before use as the flip interval
						// in milliseconds: 3 becomes 3000 ms, while 1500 stays 1500. The new value
						// is written back into the tile object itself.
						if (tile.scrollingSpeed < 1000)
							tile.scrollingSpeed *= 1000;
						flipper.setFlipInterval(tile.scrollingSpeed);

						Animation slideInAnim = AnimationUtils.loadAnimation(
								activity, R.anim.slide_in_right);
						Animation slideOutAnim = AnimationUtils.loadAnimation(
								activity, R.anim.slide_out_left);
						flipper.setInAnimation(slideInAnim);
						flipper.setOutAnimation(slideOutAnim);

						// The flipper alternates between the main image and the sliding image, and
						// each is fetched by its own DownloadImage.
						ImageView imageOne = new ImageView(activity);
						imageOne.setLayoutParams(new FrameLayout.LayoutParams(
								dispWidth, (int) scale));
						
						
 						new DownloadImage(imageOne, tile.imageUrl, 200,dispWidth, (int) scale)
								.execute();

						ImageView imageTwo = new ImageView(activity);
						imageTwo.setLayoutParams(new FrameLayout.LayoutParams(
								dispWidth, (int) scale));
						new DownloadImage(imageTwo, tile.slidingImageUrl, 200,dispWidth, (int) scale)
								.execute();

						flipper.addView(imageOne);
						flipper.addView(imageTwo);
						
						// The label is built in both cases but added only when displayLabel is
						// set. Bottom gravity with 5 dp margins pins it to the bottom-left corner
						// of the frame.
						TextView textLabel = new TextView(activity);
						FrameLayout.LayoutParams paramText = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						paramText.gravity = Gravity.BOTTOM;
						paramText.setMargins(
								(int) Util.convertDpToPixels(5, activity), 0,
								0, (int) Util.convertDpToPixels(5, activity));
						textLabel.setLayoutParams(paramText);
						textLabel.setBackgroundColor(Color.parseColor("#d06f1a"));
						
						textLabel.setTextColor(getResources().getColor(android.R.color.white));
						
						textLabel.setTextSize(18);
						String s = "<b>" + tile.label + "</b>";
						textLabel.setText(Html.fromHtml(s));

				    	String fontType = Util.getFontType(config.appFont);
				    	Util.applyFont(activity, textLabel, fontType);
				    	frame.addView(flipper);
						if (tile.displayLabel)
							frame.addView(textLabel);
					} else {

						Log.e("","in non slide image load");
						ImageView imageOne = new ImageView(activity);
						
						
 						// Recorded so onDestroyView can cancel it; the task removes itself from
 						// the list in onPostExecute.
 						DownloadImage downloadImg = new DownloadImage(imageOne, tile.imageUrl, 200,dispWidth, (int) scale);
						downloadImg.execute();
						
						downloadImageTasks.add(downloadImg);
						
						imageOne.setLayoutParams(new FrameLayout.LayoutParams(
								dispWidth, (int) scale));
						TextView textLabel = new TextView(activity);
						
						// These color calls need the fragment to be attached, because getResources
						// throws once it is detached.
						if (getActivity() !=null){
							textLabel.setBackgroundColor(Color.parseColor("#d06f1a"));
							textLabel.setTextColor(getResources().getColor(android.R.color.white));
						}
						
						textLabel.setTextSize(18);
						
						String s = "<b>" + tile.label + "</b>";
						textLabel.setText(Html.fromHtml(s));
						
						FrameLayout.LayoutParams paramText = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						paramText.setMargins((int)Util.convertDpToPixels(5, activity), 0, 0, (int)Util.convertDpToPixels(5, activity));
						paramText.gravity = Gravity.BOTTOM;
						textLabel.setLayoutParams(paramText);
						
				    	String fontType = Util.getFontType(config.appFont);
				    	Util.applyFont(activity, textLabel, fontType);
				    	

						frame.addView(imageOne);
						
						if (tile.displayLabel)
							frame.addView(textLabel);
					}

					frames.add(frame);
				}
			}

			// Called even when no tile is active, so the banner chain still starts with an empty
			// list.
			startAnimation(frames);

		}

	}

	/**
	 * Appends each frame followed by a grey divider, starts any flipper found in the frame, then
	 * launches the banner chain. The "isDivider" tag on each divider is what the banner methods
	 * check so they do not put a second divider next to an existing one.
	 */
	private void startAnimation(List<FrameLayout> frames) {
		for (FrameLayout frame : frames) {

			int height = (int) Util
					.convertDpToPixels(dividerHeightDP, activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height);
 
			View separatorLine = new View(activity);
			separatorLine.setLayoutParams(params);

			
			
			separatorLine.setBackgroundColor(activity.getResources().getColor(
					R.color.light_grey));

			
			layoutContainer.addView(frame);

			// For this one company ID the tiles are stacked with no dividers between them.
			if (!config.companyId.equalsIgnoreCase("634c2c61-4277-4171-b4ef-c6d18f6d2609")){
				separatorLine.setTag("isDivider");
				layoutContainer.addView(separatorLine);				
			}
			

			int id = FlIPPER + frame.getId();
			ViewFlipper flipper = (ViewFlipper) frame.findViewById(Math
					.abs(id));
			if (flipper != null) {
				Log.e(TAG,"Flipper not null should be flipping");
				flipper.startFlipping();
			}
		}
		
		// The null check stops a second Instagram task from starting while one is running; the
		// task clears the field when it finishes.
		if (instagramTask == null) {
			instagramTask = new DownloadInstagramInfo();
			instagramTask.execute();
		}
		
	}
	
	/**
	 * Head of the banner chain; the field is non-null only while that task runs.
	 */
	DownloadInstagramInfo instagramTask = null;
	/**
	 * Per-category blog downloads. Each one removes itself when it completes or is cancelled, and
	 * onDestroyView cancels the rest.
	 */
	ArrayList<DownloadTagInfo> activeTasks = new ArrayList<DownloadTagInfo>();
	
	/**
	 * Builds the request for the single newest post in one blog category; the id is appended as
	 * is.
	 */
	private String getRecentPostLink(int categoryId) {
		String link = "http://app.bloghub.example/?json=get_posts&count=1&category__in=" + categoryId;
		return link;
	}
	
	/**
	 * Fetches the newest post of one blog category, whose request URL is the single execute
	 * argument, and inserts it as a floating banner placed relative to the previous one.
	 */
	class DownloadTagInfo extends AsyncTask<
	String, 
	Void, 
	CommandResponse> {

public DownloadTagInfo() {
	
}

public void onPreExecute() {
	
}

@Override
protected CommandResponse doInBackground(String... params) {
	CommandResponse cr = null;

	try {
		// Any exception leaves cr null, so onPostExecute skips the banner but still removes the
		// task from activeTasks.
		cr = WebserviceAssessor.getData(params[0], null);
	} catch (Exception e) {
		Log.e(TAG, "e97=" + e.getMessage());
	}

	return cr;
}

@Override
public void onPostExecute(CommandResponse cr) {
	
	if (cr != null && cr.success) {
		try {
			// Reads posts[0].url, thumbnail_images.full.url and categories[0].title. The discarded
			// title and height reads still throw JSONException when those keys are missing, so
			// such a post gives no banner; an empty posts array throws at getJSONObject(0) the
			// same way.
			JSONArray postsArray = new JSONObject(cr.message).getJSONArray("posts");
			JSONObject post0 = postsArray.getJSONObject(0);
			String postLink = post0.getString("url");
			post0.getString("title");
			JSONObject imagesObject = post0.getJSONObject("thumbnail_images");
			JSONObject fullImage = imagesObject.getJSONObject("full");
			String imageFullURL = fullImage.getString("url");
			fullImage.getInt("height");
			
			JSONArray catArray = post0.getJSONArray("categories");
			JSONObject cat0 = catArray.getJSONObject(0);
			String title = cat0.getString("title");

			title = title.toUpperCase();
			// -1 asks createABanner to place the banner relative to the last floating banner.
			createABanner(imageFullURL, postLink, title, -1);
		} catch (Exception e) {
			Log.e(TAG, "e109=" + e.getMessage());
		}
		 
	}
	
	int index = activeTasks.indexOf(this);
	if (index != -1) {
		activeTasks.remove(index);
	}
	
}

@Override
public void onCancelled() {
	Log.e("","cancelling download word press tag");
	int index = activeTasks.indexOf(this);
	if (index != -1) {
		activeTasks.remove(index);
	}
}

}

	/**
	 * First link of the banner chain. It fetches the newest Instagram media item, inserts it at
	 * child index 5, and then starts FixedTopBanner1 whether or not the request succeeded.
	 */
	class DownloadInstagramInfo extends AsyncTask<
												Void, 
												Void, 
												CommandResponse> {
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			
			try {
				cr = WebserviceAssessor.getData("https://api.instagram.com/v1/users/INSTAGRAM_USER_ID/media/recent/?client_id=INSTAGRAM_CLIENT_ID&count=1",
												null);
			} catch (Exception e) {
				Log.e(TAG, "e191=" + e.getMessage());
			}
			
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				
				try {
					JSONObject jsonObject = new JSONObject(cr.message);
					JSONArray data = jsonObject.getJSONArray("data");
					
					// Reads data[0].caption.text, images.standard_resolution.url and link. A
					// missing key or an empty data array throws, is logged, and no Instagram
					// banner is added.
					String captionText = data.getJSONObject(0).getJSONObject("caption").getString("text");

					JSONObject data1 = data.getJSONObject(0);

					String imgLink = data1.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
					String postLink = data1.getString("link");
					
					createABannerInstagram(imgLink, postLink, "Instagram", 5, captionText);
					
				} catch (Exception e) {
					Log.e(TAG, "e202=" + e.getMessage() + "," + e);
				}
				
			}
			
			// Cleared before the next link starts, so a later startAnimation can run the chain
			// again.
			instagramTask = null;
			if (fixed1Task == null) {
				fixed1Task = new FixedTopBanner1();
				fixed1Task.execute();
			}
		}
	}
	
	/**
	 * Inflates a banner with a label, a visible caption and an image, inserts it into
	 * layoutContainer at fixedPos, and adds dividers only where none is already next to it. Unlike
	 * createABanner, the addView calls have no fallback, so an index past the child count throws
	 * into the caller's try block and no banner is added.
	 */
	private void createABannerInstagram(String bannerImageLink, final String targetLink, String categoryName, int fixedPos, String captionText) {
		
		if (getActivity() == null) {
			Log.e("","in createABanner, activity null or not attached, return");
		} else {
	
			View v = getLayoutInflater(null).inflate(
					R.layout.image_view_banner, layoutContainer, false);
			TextView tv = (TextView) v.findViewById(R.id.tv_label);
			// The label is not passed through parseStringFirstUpperCase here, so "Instagram" keeps
			// its casing.
			final String newCategoryName = categoryName.replace("&AMP;", "&");
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundColor(Color.parseColor("#d06f1a"));

			String font = Util.getFontType(Util.getConfigFromPreference(getActivity()).appFont);
			
			tv.setTextSize(18);
			String htmlText = "<b>" + newCategoryName + "</b>";
			tv.setText(Html.fromHtml(htmlText));
			
			TextView tvCaption = (TextView) v.findViewById(R.id.tv_caption);
			tvCaption.setText(captionText);
			tvCaption.setVisibility(View.VISIBLE);
	    	
			// The font is applied to the whole inflated view, so the caption gets it too.
			Util.applyFont(getActivity(), v, font);
		 
			ImageView iv = (ImageView) v.findViewById(R.id.iv_banner);
			iv.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Fragment fr = new MyWebViewFragment();
					Bundle bun = new Bundle();
					bun.putString("title",  newCategoryName);
					bun.putString("url", targetLink);
					fr.setArguments(bun);
					getFragmentManager().beginTransaction().replace(R.id.frame_container, fr).addToBackStack(null).commit();
				}
			});
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dispWidth + 2,  ViewGroup.LayoutParams.MATCH_PARENT);
			new ImageLoader(getActivity()).displayImage(iv, bannerImageLink, R.drawable.empty, 640);
		
			int finalPos;
			// -1 means a floating banner: the first goes at index 2 and each later one three
			// children after prevView.
			if (fixedPos == -1){
				int tPos;
				if (prevView  == null) {
					tPos = 2;
				} else {
					tPos = layoutContainer.indexOfChild(prevView) + 3;
				}
				
				finalPos = tPos;
				prevView = v;
			} else{
				finalPos = fixedPos;
			}
					
			layoutContainer.addView(v, finalPos, params);
			
			Log.e("","Should I add divider line before and after.."+finalPos);
			Log.e("","layoutgot childnum="+layoutContainer.getChildCount());
			
			// Divider check above the banner. If the child just above is not tagged isDivider, a
			// new divider is inserted at finalPos, which pushes the banner down to finalPos + 1.
			View preView = layoutContainer.getChildAt(finalPos-1);
			String strPreTag = (String)preView.getTag();
			Log.e("","strPreTag="+strPreTag);
			
			
			boolean isAddedPre = false;
			if (strPreTag != null && strPreTag.equalsIgnoreCase("isDivider")){
				Log.e("","Nope, should not add PreTag to "+categoryName);
			}else{
				
				int height = (int) Util
						.convertDpToPixels(dividerHeightDP, activity);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				View separatorLine = new View(activity);
				separatorLine.setLayoutParams(params2);
	
				separatorLine.setBackgroundColor(activity.getResources().getColor(
						R.color.light_grey));
				separatorLine.setTag("isDivider");

				layoutContainer.addView(separatorLine, finalPos, params2);
				isAddedPre = true;
			}
			
			// pos points at the child just after the banner: finalPos + 2 when a divider was
			// inserted above it, otherwise finalPos + 1. Example with children [tile, divider,
			// tile, divider] and finalPos 2: the child at 1 is a divider, so none is added above;
			// the child at 3 is a tile, so a divider goes in at 3, giving [tile, divider, banner,
			// divider, tile, divider].
			int pos = isAddedPre?2:1;

			View postView = layoutContainer.getChildAt(pos+finalPos);
			String postTag = (String)postView.getTag();
			if (postTag != null && postTag.equalsIgnoreCase("isDivider")){
				Log.e("","Nope should not add to post tag for..."+categoryName);
			}else{
				int height = (int) Util
						.convertDpToPixels(dividerHeightDP, activity);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				View separatorLine = new View(activity);
				separatorLine.setLayoutParams(params2);
				
				separatorLine.setBackgroundColor(activity.getResources().getColor(
						R.color.light_grey));
				separatorLine.setTag("isDivider");
	
				layoutContainer.addView(separatorLine, pos+finalPos, params2);
			}
			
		}
		 
	}
	
	/**
	 * Last link of the chain, started by FixedTopBanner2. It fetches the blog's category index and
	 * starts one DownloadTagInfo for each category the stored user follows, or for every category
	 * when no user is stored. Each DownloadTagInfo inserts its banner when it finishes, so the
	 * banners appear in completion order, not index order.
	 */
	class CBBWordPressProcess extends AsyncTask<
												Void, 
												Void, 
												CommandResponse> {
	 

		/**
		 * One entry of the category index; only id and title are read afterwards.
		 */
		class WPCategory {
			public int id;
			public String slug;
			public String title;
			public String description;
			public int parent;
			public int postCount;
		}

	    public void onPreExecute() {
	    	
	    }
	    
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			
			try {
				cr = WebserviceAssessor.getData("http://app.bloghub.example/?json=get_category_index", null);
			} catch (Exception e) {
				Log.e(TAG, "e465=" + e.getMessage());
			}
			
			return cr;
		}
		
		@Override
		protected void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				
				try {
					 ArrayList<WPCategory> wpCategories = new ArrayList<MobileHomeTileFragment.CBBWordPressProcess.WPCategory>();
					 
					 JSONArray arr = new JSONObject(cr.message).getJSONArray("categories");
					 
					 for (int i = 0; i < arr.length(); i++) {
						 JSONObject item = arr.getJSONObject(i);
						 
						 WPCategory cat = new WPCategory();
						 cat.id = item.getInt("id");
						 cat.slug = item.getString("slug");
						 cat.title = item.getString("title");
						 cat.description = item.getString("description");
						 cat.parent = item.getInt("parent");
						 // getInt and getString throw on a missing key, so one malformed category
						 // aborts the whole loop and no tag downloads start.
						 cat.postCount = item.getInt("post_count");
						 
						 // categories 23 and 24 are shown as fixed top banners
						 if (cat.id != 23 && cat.id != 24) {
							 wpCategories.add(cat);
						 }
					 }
					 
					if (wpCategories.size() > 0) {
						User user = Util.getUserFromPreference(getActivity());
						
						for (int i = 0; i < wpCategories.size(); i++) {
							WPCategory cat = wpCategories.get(i);
							
							// With no stored user, every remaining category is downloaded.
							if (user == null) {
								DownloadTagInfo task = new DownloadTagInfo();
								task.execute(getRecentPostLink(wpCategories.get(i).id));
								activeTasks.add(task);
							} else {

								// Matching is a case-sensitive substring search on the title. The
								// branches are tried in order until one both matches and has its
								// flag set, and fashion and art need both of their words. Example:
								// a title containing "tech" and "hack" downloads if either
								// bLifeHack or bTech is true.
								boolean shouldDownload = false;
								if (cat.title.contains("hack") && user.bLifeHack){
									shouldDownload = true;
								}else if (cat.title.contains("tech") && user.bTech){
									shouldDownload = true;
								}else if (cat.title.contains("entert") && user.bEntertainment){
									shouldDownload = true;
								}else if (cat.title.contains("food") && user.bFood){
									shouldDownload = true;
								}else if (cat.title.contains("parent") && user.bParent){
									shouldDownload = true;
								}else if (cat.title.contains("health") && user.bHealth){
									shouldDownload = true;
								}else if (cat.title.contains("fashion") && cat.title.contains("style") && user.bFashion){
									shouldDownload = true;
								}else if (cat.title.contains("art") && cat.title.contains("design") && user.bArt){
									shouldDownload = true;
								}else if (cat.title.contains("gadget") && user.bGadget){
									shouldDownload = true;
								}else if (cat.title.contains("travel") && user.bTravel){
									shouldDownload = true;
								}
								
								if (shouldDownload) {
									DownloadTagInfo task = new DownloadTagInfo();
									task.execute(getRecentPostLink(wpCategories.get(i).id));
									activeTasks.add(task);
								}
								
							} 
						}
					 }
					
							 
				} catch (Exception e) {
					Log.e(TAG, "e667=" + e.getMessage());
				}
				
			}
		}
	}
	 
	/**
	 * Third link of the chain. It loads the newest post of category 24 into a banner at child
	 * index 3, then starts CBBWordPressProcess even when the request failed.
	 */
	class FixedTopBanner2 extends AsyncTask<
												Void, 
												Void, 
												CommandResponse> {		 
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			
			try {
				cr = WebserviceAssessor.getData("http://app.bloghub.example/?json=get_posts&count=1&category__in=24", null);
			} catch (Exception e) {
				Log.e(TAG, "e640=" + e.getMessage());
			}
			
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				try {
					JSONObject object = new JSONObject(cr.message);
					JSONArray postsArray = object.getJSONArray("posts");
					JSONObject post0 = postsArray.getJSONObject(0);
					String postLink = post0.getString("url");
					post0.getString("title");
					JSONObject imagesObject = post0.getJSONObject("thumbnail_images");
					JSONObject fullImage = imagesObject.getJSONObject("full");
					String imageFullURL = fullImage.getString("url");
					fullImage.getInt("height");
					
					JSONArray catArray = post0.getJSONArray("categories");
					JSONObject cat0 = catArray.getJSONObject(0);
					String title = cat0.getString("title");

					title = title.toUpperCase();
					createABanner(imageFullURL, postLink, title, 3);
					
				} catch (Exception e) {
					Log.e(TAG, "e665=" + e.getMessage());
				}	
			}
			
			fixed2Task = null;
			new CBBWordPressProcess().execute();
		}
	}
	
	/**
	 * The last floating banner inserted; the next floating banner goes three children after it.
	 * onResume resets it to null.
	 */
	View prevView = null;
	
	/**
	 * Second link of the chain. It loads the newest post of category 23 into a banner at child
	 * index 2, then starts FixedTopBanner2 if that task is not already running.
	 */
	class FixedTopBanner1 extends AsyncTask<
												Void, 
												Void, 
												CommandResponse> {
		 
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			
			try {
				cr = WebserviceAssessor.getData("http://app.bloghub.example/?json=get_posts&count=1&category__in=23", null);
			} catch (Exception e) {
				Log.e(TAG, "e600=" + e.getMessage());
			}
			
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			
			if (cr != null && cr.success) {
	
				try {
					Log.e("","after 0="+cr.message);
					
					cr.message = cr.message.trim();
					JSONObject object = new JSONObject(cr.message);
					Log.e("","after 3");
					
					JSONArray postsArray = object.getJSONArray("posts");
					JSONObject post0 = postsArray.getJSONObject(0);
					String postLink = post0.getString("url");
					post0.getString("title");
					JSONObject imagesObject = post0.getJSONObject("thumbnail_images");
					JSONObject fullImage = imagesObject.getJSONObject("full");
					Log.e("","after 1");
					
					String imageFullURL = fullImage.getString("url");
					fullImage.getInt("height");
					
					JSONArray catArray = post0.getJSONArray("categories");
					JSONObject cat0 = catArray.getJSONObject(0);
					Log.e("","after 2");
					String title = cat0.getString("title");
	
					title = title.toUpperCase();

					createABanner(imageFullURL, postLink, title, 2);
					
				} catch (Exception e) {
					Log.e(TAG, "e605=" + e.getMessage());
				}	
			
			}
			
			fixed1Task = null;
			if (fixed2Task == null) {
				fixed2Task = new FixedTopBanner2();
				fixed2Task.execute();
			}
		}
		
		@Override
		public void onCancelled() {
			fixed1Task = null;
		}
	}
	
	/**
	 * Non-null while its task runs. The null checks keep the chain from starting a duplicate, and
	 * onDestroyView cancels both.
	 */
	FixedTopBanner1 fixed1Task;
	FixedTopBanner2 fixed2Task;
	
	/**
	 * Lower-cases the text, then upper-cases the first character and each character after a space:
	 * "FOOD &AMP; DRINK" becomes "Food &amp; Drink". An empty string, or one ending in a space,
	 * throws StringIndexOutOfBoundsException, which the try block around each createABanner call
	 * logs.
	 */
	private String parseStringFirstUpperCase(String str) {
		
		String s = str.toLowerCase();
		StringBuilder sb = new StringBuilder(s);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		int index = s.indexOf(" ");
		
		while (index != -1) {
			char c = s.charAt(index + 1);
			if (c >= 'a' || c <= 'z') {
				sb.setCharAt(index + 1, Character.toUpperCase(sb.charAt(index + 1)));
			}
			
			index = s.indexOf(" ", index + 1);
		}
		
		return sb.toString();
	}

	/**
	 * Same insertion and divider logic as createABannerInstagram, with three differences: the
	 * title is recased by parseStringFirstUpperCase, floating banners start at index 7, and an
	 * addView that throws for an out-of-range index falls back to appending at the end.
	 */
	private void createABanner(String bannerImageLink, final String targetLink, String categoryName, int fixedPos) {
		
		Log.e("","in create abanner 979");
		if (getActivity() == null) {
			Log.e("","in createABanner, activity null, return");
		} else {
	
			View v = getLayoutInflater(null).inflate(
					R.layout.image_view_banner, layoutContainer, false);
			TextView tv = (TextView) v.findViewById(R.id.tv_label);
			
			categoryName = parseStringFirstUpperCase(categoryName);
			
			
			// The title was upper-cased earlier, so an escaped ampersand arrives as "&AMP;".
			final String newCategoryName = categoryName.replace("&AMP;", "&");
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundColor(Color.parseColor("#d06f1a"));

			String font = Util.getFontType(Util.getConfigFromPreference(getActivity()).appFont);
			
			tv.setTextSize(18);
			String htmlText = "<b>" + newCategoryName + "</b>";
			// Html.fromHtml decodes the "&amp;" left by the recasing, so the label shows a plain
			// ampersand.
			tv.setText(Html.fromHtml(htmlText));
	    	
			Util.applyFont(getActivity(), tv, font);
		 	
			ImageView iv = (ImageView) v.findViewById(R.id.iv_banner);
			
			
			
			iv.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					
					Fragment fr = new MyWebViewFragment();
					Bundle bun = new Bundle();
					// The web page title is a plain string, so "&amp;" is replaced here: "Food
					// &amp; Drink" becomes "Food & Drink".
					String str = newCategoryName;
					if (str.contains("&amp;")){
						str = str.replace("&amp;", "&");
					}
					
					bun.putString("title",  str);
					Log.e("","newCategoryName="+str);
					bun.putString("url", targetLink);
					fr.setArguments(bun);
					getFragmentManager().beginTransaction().replace(R.id.frame_container, fr).addToBackStack(null).commit();
					
				}
				
			});
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dispWidth + 2,  ViewGroup.LayoutParams.MATCH_PARENT);
			new ImageLoader(getActivity()).displayImage(iv, bannerImageLink, R.drawable.empty, 640);
			
			int finalPos;
			// Floating banners go at index 7 first, then at prevView's index + 3. With [banner,
			// divider, tile, divider] following a banner at k, index k + 3 lands just after that
			// tile, and the divider checks then give [banner, divider, tile, divider, banner,
			// divider].
			if (fixedPos == -1){
				int tPos;
				if (prevView  == null) {
					tPos = 7;
				} else {
					tPos = layoutContainer.indexOfChild(prevView) + 3;
				}
				
				finalPos = tPos;
				prevView = v;
			} else{
				finalPos = fixedPos;
			}
					
			// An index past the child count throws, and the banner is then appended at the end
			// instead.
			try {
				layoutContainer.addView(v, finalPos, params);
			}catch(Exception e1) {
				Log.e(TAG,"e1044="+e1.getMessage());
				layoutContainer.addView(v,params);
			}
			
			Log.e("","Should I add divider line before and after.."+finalPos);
			Log.e("","layoutgot childnum="+layoutContainer.getChildCount());
			
			View preView = layoutContainer.getChildAt(finalPos-1);
			String strPreTag = (String)preView.getTag();
			Log.e("","strPreTag="+strPreTag);
			
			
			boolean isAddedPre = false;
			if (strPreTag != null && strPreTag.equalsIgnoreCase("isDivider")){
				Log.e("","Nope, should not add PreTag to "+categoryName);
			}else{
				
				int height = (int) Util
						.convertDpToPixels(dividerHeightDP, activity);
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
			 
				
				View separatorLine = new View(activity);
				separatorLine.setLayoutParams(params2);
	
				separatorLine.setBackgroundColor(activity.getResources().getColor(
						R.color.light_grey));
				separatorLine.setTag("isDivider");

				try {
					layoutContainer.addView(separatorLine, finalPos, params2);
				}catch(Exception e5) {
					Log.e("","e1062="+e5.getMessage());
					layoutContainer.addView(separatorLine,params2);
				}
				
				isAddedPre = true;
			}
			
			int pos = isAddedPre?2:1;

			View postView = layoutContainer.getChildAt(pos+finalPos);
			String postTag = (String)postView.getTag();
			if (postTag != null && postTag.equalsIgnoreCase("isDivider")){
				Log.e("","Nope should not add to post tag for..."+categoryName);
			}else{
				int height = (int) Util
						.convertDpToPixels(dividerHeightDP, activity);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				View separatorLine = new View(activity);
				separatorLine.setLayoutParams(params2);
				
				separatorLine.setBackgroundColor(activity.getResources().getColor(
						R.color.light_grey));
				separatorLine.setTag("isDivider");
	
				try {
					layoutContainer.addView(separatorLine, pos+finalPos, params2);
				} catch(Exception e5) {
					Log.e(TAG,"e1082="+e5.getMessage());
					layoutContainer.addView(separatorLine, params2);
				}
				
				
			}
			
		}
		 
	}

	/**
	 * Resetting prevView makes the next floating banner start again at index 7.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		prevView = null;
		
	}

	/**
	 * Looks up the tapped tile by index in mobileHome and its category by a case-insensitive id
	 * match. It then either runs the tile's action or opens a product or category screen, passing
	 * both serialized to JSON in the arguments.
	 */
	private void goToNextPage(int index, List<Category> nCategories) {

		Category category = null;
		int subCategories = 0;
	

		if (!mobileHome.isEmpty()) {
			if (index <= mobileHome.size()) {
				 
				MobileHomeTile tile = mobileHome.get(index);
				String categoryId = tile.linkCategoryId;
				

				for (Category cat : nCategories) {
					String catId = cat.id;

					// With no match, category stays null; Gson then serializes it as the string
					// "null", and subCategories stays 0.
					if (categoryId.equalsIgnoreCase(catId)) {
						category = cat;
						break;
					}
				}

				
				if (category != null) {
					subCategories = category.subCategoriesCount;
				}

				Gson gson = new Gson();
				String choosenCategory = gson.toJson(category);
				String choosenTile = gson.toJson(tile);

				Bundle bundle = new Bundle();
				Fragment fragment = null;
				FragmentTransaction transaction;

				// A tile whose actionType is "Perform Action" (in any case) is copied field by
				// field into a Promotion and handed to Action.generateAction, together with this
				// fragment and the spinner.
				if (tile.actionType.equalsIgnoreCase(PERFORM_ACTION)) {

					Log.e(TAG,"PERFORM ACTION NOW!!!");
					Promotion promo = new Promotion();
					promo.title = tile.actionName;
					promo.companyId = tile.companyId;
					promo.company = tile.company;
					promo.videoFile = tile.videoFile;
					promo.videoPosX = tile.videoPosX;
					promo.videoPosY = tile.videoPosY;
					promo.videoSizeX = tile.videoSizeX;
					promo.videoSizeY = tile.videoSizeY;
					promo.videoLink = tile.videolink;
					promo.backgroundImage = tile.backgroundImageURL;
					promo.backgroundImageUrl = tile.backgroundImageURL;
					promo.linkType = tile.linkType;
					promo.linkUrl = tile.linkURL;
					promo.action = tile.action;
					promo.id1 = tile.id1;
					promo.createdBy = tile.createdBy;
					promo.action1 = tile.action;
					promo.actionName = tile.actionName;
					promo.youtubeVideoURL = tile.youtubeVideoURL;
					promo.audioFile = tile.audioFile;
					promo.audioFileUrl = tile.audioFileURL;
					promo.message = tile.message;
					promo.remarks = tile.remarks;
					promo.email = tile.email;
					promo.url = tile.url;
					promo.htmlContent = tile.htmlContent;
					promo.fullDescription = tile.fullDescription;
					promo.audioFileUrl = tile.audioFileURL;
					promo.imageToDisplay = tile.imageToDisplay;
					promo.imageToDisplayURL = tile.imageToDisplayURL;
					promo.product = tile.product;
					
					
				 	// The shared image loader's cache is cleared before either kind of navigation.
				 	Cache cache = Cache.get();
					cache.getImageLoader(activity).clearCache();
					
					gson.toJson(promo);
				 
					Log.e(TAG,"PROMO ACTION 1 = "+promo.action1);
					
					Action.generateAction(promo.action1, this, spinner, promo);

				} else {

					
					// A category with sub-categories opens CategoryProductFragment. Otherwise the
					// product layout style from config, compared case-insensitively, picks the
					// product screen.
					if (subCategories != 0) {
						Log.e(TAG,"Goes to Category Product Fragment");
						fragment = new CategoryProductFragment();
						bundle.putBoolean("hasParent", true);
					} else {

						String productLayoutStyle = config.productlayoutStyle;
						if (productLayoutStyle.equalsIgnoreCase("1 column (Split panel)")) {
							fragment = new ProductSplitOneFragment();
						} else {
							fragment = new ProductFragmentDynamic();
							bundle.putBoolean("hasParent", false);
						}
					}

					Cache cache = Cache.get();
					cache.getImageLoader(activity).clearCache();
					
					bundle.putString("category", choosenCategory);
					bundle.putString("tile", choosenTile);
					
					Log.e("","category="+choosenCategory);
					Log.e("","tile="+choosenTile);
					
					fragment.setArguments(bundle);
					// Replaces the content frame with slide animations and adds the change to the
					// back stack, so Back recreates this fragment's view and starts a new tile
					// fetch.
					transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
					transaction.replace(R.id.frame_container, fragment);
					transaction.addToBackStack(null);
					transaction.commit();

				}

				
			}
		} 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "Destroying home tile fragment");
	}
	
	/**
	 * Cancels the tile fetch, the recorded image downloads, the per-category downloads and both
	 * fixed-banner tasks. A task cancelled here gets onCancelled instead of onPostExecute, so it
	 * adds nothing to the destroyed view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e(TAG, "Destroying home tile fragment view ");
		
		if (mobileTask != null && !mobileTask.isCancelled()) {
			mobileTask.cancel(true);
		}
		 
		
		// Entries are removed here because a cancelled DownloadImage never reaches the
		// onPostExecute that would remove it.
		while (downloadImageTasks.size() > 0) {
			DownloadImage di = downloadImageTasks.remove(0);
			di.cancel(true);
			Log.e(TAG, "Cancelling " + di);
		}
		
		// Removing each task before cancelling it means that task's own onCancelled finds nothing,
		// and its indexOf returns -1.
		while (activeTasks.size() > 0) {
			DownloadTagInfo task = activeTasks.remove(0);
			task.cancel(true);
		}
		
		if (fixed1Task != null) {
			fixed1Task.cancel(true);
			fixed1Task = null;
		}
		
		if (fixed2Task != null) {
			fixed2Task.cancel(true);
			fixed2Task = null;
		}

	}

	/**
	 * Restarts the tile fetch only if onStop cancelled it. A finished task is left alone, so
	 * coming back to a loaded screen does not reload it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mobileTask != null && mobileTask.isCancelled()) {
			mobileTask = new MobileHomeProcess();
			mobileTask.execute();
		}
	}

	/**
	 * Cancels the tile fetch only while it is still running, so a finished task stays uncancelled
	 * and onStart does not repeat it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mobileTask != null && !mobileTask.isCancelled()
				&& mobileTask.getStatus() != AsyncTask.Status.FINISHED) {
			mobileTask.cancel(true);
		}
	}

	/**
	 * Fetches the company's home data, parses Data.Tiles into mobileHome and Data.Categories into
	 * categories, then renders the tiles. The spinner is shown from onPreExecute until
	 * onPostExecute or onCancelled.
	 */
	private class MobileHomeProcess extends
			AsyncTask<String, Void, CommandResponse> {
		/**
		 * Set on the background thread and returned; a fetch that throws leaves it null.
		 */
		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			// categories is cleared here, but mobileHome only once a response parses, so a failed
			// reload keeps the previous tiles in mobileHome.
			categories.clear();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {

				
				response = WebserviceAssessor.getData(
						ResourceManager.homeTile(companyIds), null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {
					try {
 
						String json = response.message;
						JSONObject jObj = new JSONObject(json);
						JSONObject dataObject = jObj.getJSONObject("Data");

						JSONArray tileArray = dataObject.getJSONArray("Tiles");

						mobileHome.clear();
						for (int i = 0; i < tileArray.length(); i++) {

							MobileHomeTile tile = new MobileHomeTile();
							JSONObject jObject = tileArray.getJSONObject(i);
							// Tiles use opt* reads, so a missing key becomes "", 0 or false
							// instead of failing. IsActive defaults to false, which leaves the
							// tile out of the display.
							tile.companyId = jObject.optString("CompanyId");
							tile.rowNumber = jObject.optInt("RowNumber");
							tile.label = jObject.optString("Label");
							tile.displayLabel = jObject
									.optBoolean("DisplayLabel");
							tile.isScrolling = jObject.optBoolean("IsScrolling");
							tile.scrollingSpeed = jObject
									.optInt("ScrollingSpeed");
							tile.imageUrl = jObject.optString("ImageUrl");
							tile.slidingImageUrl = jObject
									.optString("SlidingImageUrl");
							tile.imageHeight = jObject.optInt("ImageHeight");
							tile.imageWidth = jObject.optInt("ImageWidth");
							tile.linkCategoryId = jObject.optString("LinkCategoryId");
							tile.updatedOn = jObject.optString("UpdatedOn");
							tile.updatedBy = jObject.optString("UpdatedBy");
							tile.company = jObject.optString("Company");
							tile.image = jObject.optString("Image");
							tile.slidingImage = jObject.optString("SlidingImage");
							tile.category = jObject.optString("Category");
							tile.isActive = jObject.optBoolean("IsActive",false);

							tile.tapAction = jObject.optString("TapAction");
							tile.actionType = jObject.optString("ActionType");
							tile.id1 = jObject.optString("ID1");
							tile.createdBy = jObject.optString("Created By");
							tile.action = jObject.optString("Action");
							tile.actionName = jObject.optString("ActionName");
							tile.youtubeVideoURL = jObject.optString("YoutubeVideoURL");
							tile.videoFile = jObject.optString("videoFile");
							tile.videoPosX = jObject.optInt("VideoPosX");
							tile.videoPosY = jObject.optInt("VideoPosY");
							tile.videoSizeX = jObject.optInt("VideoSizeX");
							tile.videoSizeY = jObject.optInt("VideoSizeY");
							tile.videolink = jObject.optString("Videolink");
							tile.audioFile = jObject.optString("AudioFile");
							tile.message = jObject.optString("Message");
							tile.remarks = jObject.optString("Remarks");
							tile.linkType = jObject.optString("LinkType");
							tile.linkURL = jObject.optString("LinkURL");
							tile.email = jObject.optString("Email");
							tile.url = jObject.optString("URL");
							tile.htmlContent = jObject.optString("HTMLContent");
							tile.fullDescription = jObject.optString("FullDescription");
							tile.audioFileURL = jObject.optString("AudioFileURL");
							tile.backgroundImageURL = jObject.optString("BackgroundImageURL");
							tile.imageToDisplay = jObject.optString("ImageToDisplay");
							tile.imageToDisplayURL = jObject.optString("ImageToDisplayURL");
							tile.componentLicenseID = jObject.optString("ComponentLicenseID");
							tile.componentName = jObject.optString("ComponentName");
							tile.product = jObject.optString("Product");
							 
							mobileHome.add(tile);

						}

						
						// Categories use get* reads, so any missing key throws JSONException, and
						// getDisplayView is then skipped even though mobileHome was already
						// filled.
						JSONArray categoryArray = dataObject.getJSONArray("Categories");

						for (int j = 0; j < categoryArray.length(); j++) {
							Category category = new Category();
							JSONObject jObject = categoryArray.getJSONObject(j);
							category.id = jObject.getString("Id");
							category.catalogId = jObject.getString("CatalogId");
							category.parentCategoryId = jObject
									.getString("ParentCategoryId");
							category.name = jObject.getString("Name");
							category.description = jObject
									.getString("Description");
							category.imageUrl = jObject.getString("ImageUrl");
							category.thumbnailImage = jObject
									.getString("ThumbnailImage");
							category.inNavigationMenu = jObject
									.getBoolean("InNavigationMenu");
							category.groupByBrandInMenu = jObject
									.getBoolean("GroupByBrandInMenu");
							category.isActive = jObject.getBoolean("IsActive");
							category.updatedOn = jObject.getString("UpdatedOn");
							category.updatedBy = jObject.getString("UpdatedBy");
							category.subCategoriesCount = jObject
									.getInt("SubCategoriesCount");
							category.productsCount = jObject
									.getInt("ProductsCount");

							categories.add(category);
							
						}
						
						

						

						// Tiles render only when at least one was parsed; an empty list shows
						// nothing and starts no banner chain.
						if (!mobileHome.isEmpty()) {

							
							//Display view
							getDisplayView(mobileHome);
							
							
							// Tab hosts get a 5 dp empty view appended after the tiles and
							// dividers.
							if (activity instanceof TabMenuActivity) {
								int heightSpace = (int) Util
										.convertDpToPixels(5, activity);
								LinearLayout.LayoutParams paramsSpace = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										heightSpace);
			
								View emptySpace = new View(activity);
								emptySpace.setLayoutParams(paramsSpace);

								layoutContainer.addView(emptySpace);
							}

						} else {

							Log.e(TAG, "e322=mobile home is empty");
							
							
							
						}
					} catch (JSONException e) {
						Log.e(TAG, "e325=" + e.getMessage());
					}
				} else {
					Log.e(TAG, "e328=Response failed");
				}
			}

			// Reached for every outcome, including a null or failed response.
			spinner.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.GONE);
		}

	};

	/**
	 * Async task for downloading image from server and set it to the target
	 * view
	 */
	private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * The target view; the bitmap is set as its background, so it stretches to the view's
		 * size.
		 */
		private ImageView image;

		String imageUrl;
		Integer requestSize;

		public DownloadImage(ImageView image, String imageUrl,
				Integer requestSize, int height, int width) {
			this.imageUrl = imageUrl;
			this.requestSize = requestSize;
			this.image = image;
		}

		/**
		 * Uses the shared ImageLoader from Cache; a task cancelled before this check returns null
		 * without fetching.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Cache cache = Cache.get();
			ImageLoader imageLoader = cache.getImageLoader(activity);

			if (isCancelled()) {
				return null;
			} else {
				Bitmap bmp = imageLoader.getBitmap(imageUrl, requestSize);
				return bmp;
			}
		}

		/**
		 * Runs only for tasks that were not cancelled, and removes the task from
		 * downloadImageTasks so the list holds only pending downloads.
		 */
		protected void onPostExecute(Bitmap bmp) {
			if (activity != null) {
				Drawable background = new BitmapDrawable(
						activity.getResources(), bmp);
				image.setBackground(background);
			}
			downloadImageTasks.remove(this);
		}
		 
	}
}
