/*
 * Builds a scrolling home screen of image tiles followed by news banners, all appended to one
 * vertical LinearLayout. onCreateView starts MobileHomeProcess, which fetches the tile list and
 * category list for the configured company and parses them into mobileHome and categories. It then
 * hands the tiles to getDisplayView, which builds one FrameLayout per active tile; startAnimation
 * appends those frames with dividers. Banners then follow in a strict chain of AsyncTasks, each
 * started from the previous one's onPostExecute: the Instagram post, the posts of categories 23
 * and 24, then a category index that fans out into one DownloadTagInfo per chosen category.
 * Tapping a tile calls goToNextPage, and the lifecycle callbacks cancel whatever is still pending.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.content.Intent;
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

public class MobileHomeTileFragment2FillByOrder extends Fragment {
	/**
	 * Log tag is taken from MobileHomeTileFragment, so this class's messages appear under that
	 * class's name in the log.
	 */
	private static String TAG = MobileHomeTileFragment.class.getCanonicalName();
	/**
	 * Compared case-insensitively with MobileHomeTile.actionType in goToNextPage to choose the
	 * Promotion path over fragment navigation.
	 */
	private static String PERFORM_ACTION = "Perform Action";
	/**
	 * Offset added to a tile frame's id to give its ViewFlipper its own id; getDisplayView and
	 * startAnimation must compute the same sum or the flipper is never found and never starts.
	 */
	private static int FlIPPER = 1;
	private LinearLayout layoutContainer;
    private ProgressBar spinner;
    private TextView textError;
	/**
	 * Tiles in server order, inactive ones included; each frame's click listener captures its
	 * position in this list, so the list must not be reordered while frames exist.
	 */
	private List<MobileHomeTile> mobileHome;
	private String companyIds;
	/**
	 * Categories from the same response, cleared in MobileHomeProcess.onPreExecute and searched by
	 * id when a tile is tapped.
	 */
	private List<Category> categories;
	private View mainView;
	/**
	 * Screen width in pixels, read once in onCreate; every tile and banner is sized from it.
	 */
	private int dispWidth;
	private MobileHomeProcess mobileTask;	
	private AppConfig config;
	private ActionBar actionBar;
	private FragmentActivity activity;
	private SlidingMenuActivity sc;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mDrawerList;
	private ImageView slidingIconInBanner;
	/**
	 * Pending image tasks for non-scrolling tiles; each removes itself when done and onDestroyView
	 * cancels whatever is left.
	 */
	private ArrayList<DownloadImage> downloadImageTasks = new ArrayList<DownloadImage>();
	/**
	 * Divider thickness in dp, converted to pixels each time a divider is made.
	 */
	private int dividerHeightDP = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is cached here and used throughout, including from AsyncTask callbacks
		// that may run after it is detached.
		activity = getActivity();
		actionBar = activity.getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		mobileHome = new ArrayList<MobileHomeTile>();
		categories = new ArrayList<Category>();
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		dispWidth = displayMetrics.widthPixels;  
		Log.e("","dispWidth="+dispWidth);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,final Bundle savedInstanceState) {
		// Config is reloaded from preferences every time the view is created, so theme, layout
		// style, font and company id reflect the latest saved values.
		config = Util.getConfigFromPreference(activity);
		activity.invalidateOptionsMenu();
		actionBar.setDisplayShowCustomEnabled(true);
		mainView = inflater.inflate(R.layout.mobile_home_tile_fragment, container, false);
		
		// Drawer fields are only set for a SlidingMenuActivity host; the banner icon then opens
		// the custom drawer when the activity uses one, and otherwise toggles the standard drawer
		// open or closed.
		if (activity instanceof SlidingMenuActivity) {
			sc = (SlidingMenuActivity) activity;
			mDrawerLayout = sc.mDrawerLayout;
			mDrawerList = sc.mDrawerList;
			
			slidingIconInBanner = (ImageView) mainView.findViewById(R.id.sliding_icon_inside_banner);
			slidingIconInBanner.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The activity is read again at click time rather than taken from the cached
	            	// field.
	            	SlidingMenuActivity act = (SlidingMenuActivity) getActivity();
					if (act.isUsingCustomMenu) {
						act.openCustomDrawer();
					} else {
						if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
							mDrawerLayout.closeDrawer(mDrawerList);
	                    }
	                    else {
	                    	mDrawerLayout.openDrawer(mDrawerList);
	                    }
					}
	            }
	        });
		}
		
		Flag.Theme theme = Flag.Theme.getTheme(config.theme);		
		Util.setActionBarBackground(theme, activity, actionBar);
		
		// Compact style hides the status bar through FLAG_FULLSCREEN and gives the sliding menu an
		// empty title.
		if (config.layoutPageStyle.equalsIgnoreCase("compact")) {
	    	activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (activity instanceof SlidingMenuActivity) {
				((SlidingMenuActivity) activity).customizedActionBarTitleAndSlideInMenu("",true,true);
			}
	    }
	    else {
	    	// Tab hosts highlight their home tab icon and text and show the tab menu; the other
	    	// branch calls through the sc field, which is only assigned when the host is a
	    	// SlidingMenuActivity.
	    	if (activity instanceof TabMenuActivity) {
	    		TabMenuActivity sc = (TabMenuActivity) activity;
	    		sc.customizedActionBar();
		        final ImageView homeIcon = (ImageView) activity.findViewById(R.id.product_icon);
		        final TextView homeText = (TextView) activity.findViewById(R.id.product_text);
		        sc.changeColor(homeIcon, homeText);
		        Util.showTabMenu(activity);
		    }
	    	else {
	    		sc.customizedActionBar();
	    	}
	    }
		
		spinner=(ProgressBar) mainView.findViewById(R.id.progressBar1);
		
	    companyIds = config.companyId;
		Log.e(TAG,"company ID= "+companyIds);
		layoutContainer = (LinearLayout) mainView.findViewById(R.id.layout_container);
		textError = (TextView) mainView.findViewById(R.id.error);
		// The task is started last because its onPreExecute shows spinner and its onPostExecute
		// fills layoutContainer, so both must already be looked up.
		mobileTask = new MobileHomeProcess();
		mobileTask.execute();	
		return mainView;
	}
			
	/**
	 * Turns each active tile into a FrameLayout that spans the full screen width and keeps the
	 * image's aspect ratio, then passes the frames to startAnimation. Inactive tiles are skipped
	 * but still advance i, so the index captured for the click listener always matches the tile's
	 * slot in mobileHome. A null list does nothing at all. An empty or all-inactive list still
	 * reaches startAnimation with no frames, so the banner chain still runs.
	 */
	private void getDisplayView(List<MobileHomeTile> mobileHome){
		List<FrameLayout> frames = new ArrayList<FrameLayout>();

		if (mobileHome!=null) {
			textError.setVisibility(View.GONE);
			for(int i=0; i<mobileHome.size();i++){
				// Copied to a final local so the anonymous listener below captures this tile's
				// position rather than the loop variable.
				final int index = i;
				MobileHomeTile tile = mobileHome.get(i);		
				
				Log.e("","name="+tile.label + ", isActive="+tile.isActive);
				if (tile.isActive){
					FrameLayout frame = new FrameLayout(activity);
					frame.setId(tile.rowNumber);
					float imgHeight = (float)tile.imageHeight;
					float imgWidth = (float)tile.imageWidth;
					Log.e(TAG,"IMAGE HEIGHT= "+imgHeight+", IMAGE WIDTH= "+imgWidth);
					// Height = imageHeight / imageWidth * dispWidth; for example, a 600x300 image
					// on a 1080 px screen gives 300/600*1080 = 540 px. With imageWidth 0 the float
					// division gives Infinity, or NaN if the height is also 0, and the int casts
					// below turn these into Integer.MAX_VALUE or 0.
					float scale = (imgHeight/imgWidth)*dispWidth;
					Log.e(TAG,"SCALE = "+scale);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dispWidth, (int)scale);					
					frame.setLayoutParams(params);	
					
					frame.setOnClickListener(new View.OnClickListener() {
													
						@Override
						public void onClick(View v) {
							Log.e(TAG,"*****ONCLICK");
							goToNextPage(index, categories);
						}
					});
										
					// Scrolling tiles show imageUrl and slidingImageUrl in a ViewFlipper that
					// slides in from the right; flipping only begins in startAnimation, after the
					// frame is attached.
					if (tile.isScrolling){
						Log.e(TAG,"SCROLIIINNGGG");
						ViewFlipper flipper = new ViewFlipper(activity);
						// Row number plus FlIPPER, e.g. row 4 gives flipper id 5; startAnimation
						// repeats this sum to find the flipper again.
						flipper.setId(Math.abs(FlIPPER+frame.getId()));
						Log.e(TAG,"ID START = "+flipper.getId());
						flipper.setLayoutParams(new FrameLayout.LayoutParams(SystemVar.SCREEN_WIDTH, (int)scale));
						// Speeds under 1000 are taken as seconds and turned into milliseconds,
						// e.g. 3 becomes 3000; values of 1000 and above are used as milliseconds
						// unchanged, and 0 stays 0.
						if (tile.scrollingSpeed<1000) tile.scrollingSpeed=tile.scrollingSpeed*1000;
						flipper.setFlipInterval(tile.scrollingSpeed);									
						
						Animation slideInAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
						Animation slideOutAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
						
						flipper.setInAnimation(slideInAnim);
						flipper.setOutAnimation(slideOutAnim);
						
						ImageView imageOne = new ImageView(activity);
						imageOne.setLayoutParams(new FrameLayout.LayoutParams(dispWidth, (int)scale));
						// Both flipper images load in the background at request size 200 and
						// become view backgrounds when done; unlike the non-scrolling branch,
						// these tasks are not added to downloadImageTasks.
						DownloadImage downloadImg = new DownloadImage(imageOne,tile.imageUrl, 200, dispWidth, (int)scale);
						downloadImg.execute();
						
						ImageView imageTwo = new ImageView(activity);
						imageTwo.setLayoutParams(new FrameLayout.LayoutParams(dispWidth, (int)scale));
						downloadImg = new DownloadImage(imageTwo,tile.slidingImageUrl, 200, dispWidth, (int)scale);
						downloadImg.execute();
						
						flipper.addView(imageOne);
						flipper.addView(imageTwo);
						
						TextView textLabel = new TextView(activity);
						FrameLayout.LayoutParams paramText = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// The label sits at the bottom left over the image, inset 5 dp, and is
						// only added when displayLabel is true.
						paramText.gravity = Gravity.BOTTOM;
						paramText.setMargins((int) Util.convertDpToPixels(5, activity), 0, 0,(int) Util.convertDpToPixels(5, activity));
						textLabel.setLayoutParams(paramText);
						textLabel.setBackgroundColor(Color.parseColor("#d06f1a"));
						textLabel.setTextColor(getResources().getColor(android.R.color.white));
						textLabel.setTextSize(18);
						textLabel.setText(Html.fromHtml("<b>"+tile.label+"</b>"));
						String fontType = Util.getFontType(config.appFont);	
						Util.applyFont(activity, textLabel, fontType);
						
						frame.addView(flipper);
						if(tile.displayLabel) frame.addView(textLabel);
					}else{
						Log.e("","in non slide image load");
						ImageView imageOne = new ImageView(activity);
						DownloadImage downloadImg = new DownloadImage(imageOne,tile.imageUrl, 200, dispWidth, (int)scale);
						downloadImg.execute();
						// Tracked so onDestroyView can cancel it if the view goes away before the
						// image arrives.
						downloadImageTasks.add(downloadImg);
						imageOne.setLayoutParams(new FrameLayout.LayoutParams(dispWidth, (int)scale));
						
						TextView textLabel = new TextView(activity);
						// Colours are applied only while the fragment is still attached, since
						// getResources needs an activity.
						if (getActivity()!=null) {
							textLabel.setBackgroundColor(Color.parseColor("#d06f1a"));
							textLabel.setTextColor(getResources().getColor(android.R.color.white));
						}						
						textLabel.setTextSize(18);
						textLabel.setText(Html.fromHtml("<b>"+tile.label+"</b>"));
						FrameLayout.LayoutParams paramText = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						paramText.setMargins((int) Util.convertDpToPixels(5, activity), 0, 0,(int) Util.convertDpToPixels(5, activity));						
						paramText.gravity = Gravity.BOTTOM;
						textLabel.setLayoutParams(paramText);
						String fontType = Util.getFontType(config.appFont);	
						Util.applyFont(activity, textLabel, fontType);
						
						frame.addView(imageOne);
						if(tile.displayLabel) frame.addView(textLabel);
					}
					frames.add(frame);
				
				}
			}
			// Called once, after all frames are built, so every divider and banner is appended
			// below the last tile.
			startAnimation(frames);
		}
		
	}
	
	/**
	 * Appends each frame to layoutContainer with a divider below it, starts any flipper, then
	 * begins the banner chain. The Instagram task is only created when none is pending, so a
	 * second call while it runs does not start a second chain.
	 */
	private void startAnimation(List<FrameLayout> frames){
		for(FrameLayout frame: frames){
			int height = (int) Util.convertDpToPixels(dividerHeightDP, activity);		
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			View separatorLine = new View(activity);
			separatorLine.setLayoutParams(params);
			separatorLine.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));
			// The frame is added before its divider so each divider sits below its tile.
			layoutContainer.addView(frame);			
			
			// Dividers are left out for one specific company id; every other company gets a grey
			// line tagged isDivider.
			if (!config.companyId.equalsIgnoreCase("634c2c61-4277-4171-b4ef-c6d18f6d2609")) {
				separatorLine.setTag("isDivider");
				layoutContainer.addView(separatorLine);				
			}
			
			// Same id sum as in getDisplayView; findViewById searches the frame and its children
			// and returns null for non-scrolling tiles, which have no flipper.
			int id = FlIPPER+frame.getId();
			ViewFlipper flipper = (ViewFlipper) frame.findViewById(Math.abs(id));
			if (flipper!=null){
				Log.e(TAG, "Flipper not null should be flipping");
				flipper.startFlipping();
			}
		}
		if (this.instagramTask==null){
			this.instagramTask = new DownloadInstagramInfo();
			this.instagramTask.execute();
		}
	}
	
	/**
	 * Builds the request for the single latest post (count=1) of one news category id;
	 * CBBWordPressProcess calls it for every category it selects.
	 */
	private String getRecentPostLink(int categoryId){
		String link = "http://app.cafe-news.example/?json=get_posts&count=1&category__in="+categoryId;
		return link;
	}
		
	/**
	 * Inflates the Instagram banner layout, fills its bold label and caption, and loads the image.
	 * It then appends the banner and a divider to layoutContainer. It returns at once when the
	 * fragment is detached, since the task that calls it may finish after the activity is gone.
	 */
	private void createABannerInstagram(String bannerImageLink, String targetLink, String categoryName, int fixedPos, String captionText){
		if (getActivity()==null) {
			Log.e("", "in createABanner, activity null, return");
			return;
		}

		View v = getLayoutInflater(null).inflate(R.layout.image_view_banner_instagram, layoutContainer, false);
		
		
		// Text under banner		
		TextView tv = (TextView)v.findViewById(R.id.tv_label);		
		// Turns the escaped form &AMP; back into a plain & before the name is shown and passed on
		// as the page title.
		final String newCategoryName = categoryName.replace("&AMP;", "&"); 
		
		tv.setTextColor(Color.parseColor("#ffffff"));
		tv.setBackgroundColor(Color.parseColor("#d06f1a"));
		
		String configPath = null;
		// Config is read from preferences again here rather than from the field, to get the
		// current font.
		AppConfig config = Util.getConfigFromPreference(getActivity());
		configPath = config.appFont;
		
		final String font = Util.getFontType(configPath);
		tv.setTextSize(18);
		String htmlText = "<b>" + newCategoryName + "</b>";
		tv.setText(Html.fromHtml(htmlText));
		
		TextView tvCaption = (TextView)v.findViewById(R.id.tv_caption);
		tvCaption.setText(captionText);
		tvCaption.setVisibility(View.VISIBLE);
		
		// The font is applied to the whole inflated view, so both the label and the caption get
		// it.
		Util.applyFont(getActivity(), v, font);
		
		// Banner image
		ImageView iv = (ImageView) v.findViewById(R.id.iv_banner);
		iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Tapping the image opens the post link in MyWebViewFragment inside
            	// frame_container, on the back stack so Back returns to this screen.
            	Fragment fr = new MyWebViewFragment();
        		Bundle bun = new Bundle();
    			bun.putString("title", newCategoryName);
        		bun.putString("url", targetLink);        		
    			fr.setArguments(bun);       		
    				
        		getFragmentManager().beginTransaction().replace(R.id.frame_container, fr).addToBackStack(null).commit();
            }
        });
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dispWidth+2,ViewGroup.LayoutParams.MATCH_PARENT);
        
		ImageLoader imageLoader = new ImageLoader(getActivity());
	    // ImageLoader shows R.drawable.empty until the image arrives; 640 is the size passed to
	    // it.
	    imageLoader.displayImage(iv, bannerImageLink, R.drawable.empty, 640);
	    layoutContainer.addView(v, params);	   
	    
	    
	    // Line separator after banner
	    int height = (int) Util.convertDpToPixels(dividerHeightDP, activity);		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		View separatorLine = new View(activity);
		separatorLine.setLayoutParams(params2);
		separatorLine.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));			
		
		// Tagged isDivider like the dividers between tiles.
		separatorLine.setTag("isDivider");
		layoutContainer.addView(separatorLine, params2);	    
	}
		
	/**
	 * Lowercases the string, then upper-cases its first character and the character after every
	 * space, e.g. FOOD & DRINK becomes Food & Drink. The text must be non-empty and must not end
	 * in a space, since charAt is read at index 0 and one past each space. Its callers run inside
	 * a try block that only logs such an exception.
	 */
	private String parseStringFirstUpperCase(String str){
		String capital = null;
		str = str.toLowerCase();
		StringBuilder builder = new StringBuilder(str);
		builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
		int indexOfSpace = str.indexOf(" ");
		char nextChar;
		while(indexOfSpace!=-1){
			nextChar = str.charAt(indexOfSpace+1);
			if (nextChar>=97 || nextChar<=122){
				builder.setCharAt(indexOfSpace+1, Character.toUpperCase(builder.charAt(indexOfSpace+1)));
			}
			// The search resumes after the current space, so each space in a run of several is
			// visited once.
			indexOfSpace = str.indexOf(" ", indexOfSpace+1);
		}	
		capital = builder.toString();
		return capital;
	}
	
	/**
	 * Builds the same kind of banner as createABannerInstagram, but for a news post. The category
	 * name is title-cased, the caption is rendered as HTML, and a tap opens
	 * ShowYoutubePageActivity with the post link and name. It also returns early when the fragment
	 * is detached.
	 */
	private void createABanner(String bannerImageLink, String targetLink, String categoryName, String captionText){
		Log.e("", "in create abanner 979");
		if (getActivity()==null) {
			Log.e("", "in createABanner, activity null, return");
			return;
		}

		View v = getLayoutInflater(null).inflate(R.layout.image_view_banner, layoutContainer, false);
		
		
		// Text under banner		
		TextView tv = (TextView)v.findViewById(R.id.tv_label);		
		// Callers pass the name upper-cased, so this turns e.g. TECH NEWS back into Tech News for
		// display and for the page title.
		final String categoryName2 = parseStringFirstUpperCase(categoryName);
		
		String configPath = null;
		AppConfig config = Util.getConfigFromPreference(getActivity());
		configPath = config.appFont;
		
		final String font = Util.getFontType(configPath);
		tv.setTextSize(18);
		String html = "<b>" + categoryName2 + "</b>";		 
		tv.setText(Html.fromHtml(html));
		// Here the font is applied only to the label, not to the caption.
		Util.applyFont(getActivity(), tv, font);
		
		TextView tvCaption = (TextView)v.findViewById(R.id.tv_caption);
		// The caption is parsed as HTML, so entities and tags in post titles are rendered rather
		// than shown as raw text.
		tvCaption.setText(Html.fromHtml(captionText));
		tvCaption.setVisibility(View.VISIBLE);			
		
		// Banner image
		ImageView iv = (ImageView) v.findViewById(R.id.iv_banner);
		iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Starts a separate activity rather than a fragment transaction, so this screen
            	// stays behind it in the activity stack.
            	Intent bannerIntent = new Intent(getActivity(), ShowYoutubePageActivity.class);
				bannerIntent.putExtra("Youtube Link", targetLink);
				bannerIntent.putExtra("Page Title", categoryName2);
				startActivity(bannerIntent);
            }
        });
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dispWidth+2,ViewGroup.LayoutParams.MATCH_PARENT);
		
		ImageLoader imageLoader = new ImageLoader(getActivity());
	    imageLoader.displayImage(iv, bannerImageLink, R.drawable.empty, 640);
	    layoutContainer.addView(v, params);	    
	    
	    
	    // Line separator after banner
	    int height = (int) Util.convertDpToPixels(dividerHeightDP, activity);		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		View separatorLine = new View(activity);
		separatorLine.setLayoutParams(params2);
		separatorLine.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));			
		
		separatorLine.setTag("isDivider");
		layoutContainer.addView(separatorLine, params2);	    
	}
	
	/**
	 * Restarts the tile fetch when the task has been cancelled, as onStop and onDestroyView do; a
	 * task that was never cancelled is left alone.
	 */
	@Override
	public void onResume() {
		super.onResume();
		prevView = null;
		if (mobileTask!=null&&mobileTask.isCancelled()){
			mobileTask = new MobileHomeProcess();
			mobileTask.execute();
		}
	}	
	
	/**
	 * Finds the category whose id matches the tapped tile's linkCategoryId, ignoring case, and
	 * takes its subcategory count, or 0 if none matches. A tile whose actionType is Perform Action
	 * becomes a Promotion handed to Action.generateAction. Any other tile opens a fragment whose
	 * arguments carry the category and tile as Gson JSON. Both paths clear the shared image loader
	 * cache before leaving.
	 */
	private void goToNextPage(int index, List<Category> categories){
		Category category = null;
		int subCategories = 0;
		Gson gson;
		if (!mobileHome.isEmpty() && index<=mobileHome.size()){
			MobileHomeTile tile = mobileHome.get(index);
			String categoryId = tile.linkCategoryId;
			for (Category cat : categories){				
				String catId = cat.id;
				if (categoryId.equalsIgnoreCase(catId)){
					category = cat;
					break;
				}
			}
			if (category!=null){
				subCategories = category.subCategoriesCount;
			}
			gson = new Gson();
			// With no matching category, Gson serialises null, so the fragment receives the JSON
			// text null as its category.
			String choosenCategory = gson.toJson(category);
			String choosenTile = gson.toJson(tile);
			Bundle bundle = new Bundle();
			if (tile.actionType.equalsIgnoreCase(PERFORM_ACTION)){
				Log.e(TAG,"PERFORM ACTION NOW!!!");
				// Copies the tile's media, link, message and image fields into a Promotion, adding
				// the subcategory count and tile label, so the action handler receives the tile in
				// promotion form.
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
				promo.category = tile.category;
				promo.actionSubcategoriesCount = subCategories;
				promo.bannerLabel = tile.label;
				
				Cache.get().getImageLoader(activity).clearCache();
				String choosenPromo = gson.toJson(promo);
				Log.e(TAG, "PROMO ACTION 1 = "+promo.action1);
				// action1, taken from the tile's Action, selects the behaviour; this fragment, the
				// spinner and the promotion are passed along.
				Action.generateAction(promo.action1, this, spinner, promo);
			}else{
				Fragment fragment;
				// A category with subcategories opens CategoryProductFragment marked hasParent.
				// Otherwise the product layout style chooses between the split one-column fragment
				// and ProductFragmentDynamic, the latter marked hasParent false.
				if (subCategories!=0){
					Log.e(TAG,"Goes to Category Product Fragment");
					fragment = new CategoryProductFragment();
					bundle.putBoolean("hasParent", true);
				}else{
				        // Matched case-insensitively against the exact text 1 column (Split
				        // panel); any other style falls through to ProductFragmentDynamic.
				        String productLayoutStyle = config.productlayoutStyle;
				        if(productLayoutStyle.equalsIgnoreCase("1 column (Split panel)"))
							fragment = new ProductSplitOneFragment();
				        else{
				        	fragment = new ProductFragmentDynamic();
				        	bundle.putBoolean("hasParent", false);
				        }
				}
				Cache.get().getImageLoader(activity).clearCache();
				
				bundle.putString("category", choosenCategory);
				bundle.putString("tile", choosenTile);
				Log.e("","category="+ choosenCategory);			
				Log.e("","tile="+ choosenTile);
				fragment.setArguments(bundle);
			
				FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
				// Replaces frame_container with a slide animation and adds the change to the back
				// stack, so Back returns to the tiles.
				transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);				
				transaction.commit();
			}			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "Destroying home tile fragment");
	}
	
	/**
	 * Cancels every task that could still touch this view: the tile fetch, the image downloads,
	 * the per-category post downloads and any pending step of the banner chain. The lists are
	 * drained with remove(0) before each cancel, so a task's own removal in onCancelled finds
	 * nothing to remove.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e(TAG,"Destroying home tile fragment view ");
		if (mobileTask!=null&&!mobileTask.isCancelled()){
			mobileTask.cancel(true);
		}
		while (downloadImageTasks.size()>0){
			DownloadImage di = downloadImageTasks.remove(0);
			di.cancel(true);
			Log.e(TAG, "Cancelling "+di);
		}
		
		while(activeTasks.size()>0) {
			DownloadTagInfo task = activeTasks.remove(0);
			task.cancel(true);
		}
			
		// Each chain step clears its own field when it finishes or is cancelled, so a non-null
		// field here marks a step that is still pending.
		if(instagramTask != null)
			instagramTask.cancel(true);
		
		if (fixed1Task != null)
			fixed1Task.cancel(true);
		
		if (fixed2Task != null)
			fixed2Task.cancel(true);
		
		if (cbbTask != null)
			cbbTask.cancel(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the tile fetch only while it is pending or running; onResume then starts a fresh
		// one.
		if (mobileTask!=null&&mobileTask.getStatus()!=AsyncTask.Status.FINISHED&&!mobileTask.isCancelled()){
			mobileTask.cancel(true);
		}
	}
	
	/**
	 * Loads one image through the shared Cache image loader off the main thread, passing
	 * requestSize to getBitmap, and sets the result as the ImageView background.
	 */
	private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {
		Integer requestSize;
		String imageUrl;
		private ImageView image;

		public DownloadImage(ImageView image, String imageUrl2,Integer requestSize, int height, int width){
			imageUrl = imageUrl2;
			this.requestSize = requestSize;
			this.image = image;
		}	

		@Override
		protected Bitmap doInBackground(Void... params) {		
			Bitmap bmp = null;
			Cache cache = Cache.get();
			ImageLoader imageLoader = cache.getImageLoader(activity);
			// Skips the fetch when the task was cancelled before it began running.
			if (isCancelled()){
				bmp = null;
			}else{
				bmp = imageLoader.getBitmap(imageUrl, requestSize);
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp){
			// Only reached when the task was not cancelled; afterwards the task removes itself, so
			// downloadImageTasks holds just the pending ones.
			if (activity!=null){
				Drawable background = new BitmapDrawable(activity.getResources(), bmp);
				image.setBackground(background);
			}
			downloadImageTasks.remove(this);
		}
	}
	
	/**
	 * Fetches the home tile data for companyIds and builds the screen from it. Categories are read
	 * with strict getters, so a missing key throws JSONException. That exception is logged, and
	 * the tiles are left undrawn even though mobileHome was already filled.
	 */
	private class MobileHomeProcess extends AsyncTask<String, Void, CommandResponse>{
		/**
		 * Also kept as a field; doInBackground returns null when the request throws.
		 */
		private CommandResponse response; 
				
		@Override
		protected void onPreExecute() {
			// Cleared before each fetch so a rerun does not add duplicate categories.
			categories.clear();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {			
			try {							
				String url = ResourceManager.homeTile(companyIds);
				// Any exception is only logged, leaving response null, which onPostExecute treats
				// as nothing to show.
				response = WebserviceAssessor.getData(url, null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}
		

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response!=null) {
				if (response.success) {
					String json;
					try {
						json = response.message;
						// Expected shape: an object whose Data member holds a Tiles array and a
						// Categories array.
						JSONObject dataObject = new JSONObject(json)
								.getJSONObject("Data");
						JSONArray tileArray = dataObject.getJSONArray("Tiles");
						// Cleared just before refilling, so a rerun replaces the tiles rather than
						// adding to them.
						mobileHome.clear();
						for (int i = 0; i < tileArray.length(); i++) {
							MobileHomeTile mobileTile = new MobileHomeTile();
							JSONObject jObject = tileArray.getJSONObject(i);
							
							// Tile fields use opt getters, so a missing key gives an empty string,
							// 0 or false instead of failing. IsActive defaults to false, so a tile
							// without it is never shown.
							mobileTile.companyId = jObject.optString("CompanyId");
							mobileTile.rowNumber = jObject.optInt("RowNumber");
							mobileTile.label = jObject.optString("Label");
							mobileTile.displayLabel = jObject.optBoolean("DisplayLabel");
							mobileTile.isScrolling = jObject.optBoolean("IsScrolling");
							mobileTile.scrollingSpeed = jObject.optInt("ScrollingSpeed");
							mobileTile.imageUrl = jObject.optString("ImageUrl");
							mobileTile.slidingImageUrl = jObject.optString("SlidingImageUrl");
							mobileTile.imageHeight = jObject.optInt("ImageHeight");
							mobileTile.imageWidth = jObject.optInt("ImageWidth");
							mobileTile.linkCategoryId = jObject.optString("LinkCategoryId");
							mobileTile.updatedOn = jObject.optString("UpdatedOn");
							mobileTile.updatedBy = jObject.optString("UpdatedBy");
							mobileTile.company = jObject.optString("Company");
							mobileTile.image = jObject.optString("Image");
							mobileTile.slidingImage = jObject.optString("SlidingImage");
							mobileTile.category = jObject.optString("Category");
							mobileTile.isActive = jObject.optBoolean("IsActive", false);
							mobileTile.tapAction = jObject.optString("TapAction");
							mobileTile.actionType = jObject.optString("ActionType");
							mobileTile.id1 = jObject.optString("ID1");
							mobileTile.createdBy = jObject.optString("Created By");
							mobileTile.action = jObject.optString("Action");
							mobileTile.actionName = jObject.optString("ActionName");
							mobileTile.youtubeVideoURL = jObject.optString("YoutubeVideoURL");
							mobileTile.videoFile = jObject.optString("videoFile");
							mobileTile.videoPosX = jObject.optInt("VideoPosX");
							mobileTile.videoPosY = jObject.optInt("VideoPosY");
							mobileTile.videoSizeX = jObject.optInt("VideoSizeX");
							mobileTile.videoSizeY = jObject.optInt("VideoSizeY");
							mobileTile.videolink = jObject.optString("Videolink");
							mobileTile.audioFile = jObject.optString("AudioFile");
							mobileTile.message = jObject.optString("Message");
							mobileTile.remarks = jObject.optString("Remarks");
							mobileTile.linkType = jObject.optString("LinkType");
							mobileTile.linkURL = jObject.optString("LinkURL");
							mobileTile.email = jObject.optString("Email");
							mobileTile.url = jObject.optString("URL");
							mobileTile.htmlContent = jObject.optString("HTMLContent");
							mobileTile.fullDescription = jObject.optString("FullDescription");
							mobileTile.audioFileURL = jObject.optString("AudioFileURL");
							mobileTile.backgroundImageURL = jObject.optString("BackgroundImageURL");
							mobileTile.imageToDisplay = jObject.optString("ImageToDisplay");
							mobileTile.imageToDisplayURL = jObject.optString("ImageToDisplayURL");
							mobileTile.componentLicenseID = jObject.optString("ComponentLicenseID");
							mobileTile.componentName = jObject.optString("ComponentName");
							mobileTile.product = jObject.optString("Product");
							mobileHome.add(mobileTile);
						}
						
						
						JSONArray categoryArray = dataObject.getJSONArray("Categories");
						for (int i=0; i<categoryArray.length(); i++){
							Category category = new Category();
							JSONObject jObject = categoryArray.getJSONObject(i);
							// Category fields use strict getters; one missing or mistyped key
							// stops the rest of the parsing, including the drawing below.
							category.id = jObject.getString("Id");
							category.catalogId = jObject.getString("CatalogId");
							category.parentCategoryId = jObject.getString("ParentCategoryId");
							category.name = jObject.getString("Name");
							category.description = jObject.getString("Description");
							category.imageUrl = jObject.getString("ImageUrl");
							category.thumbnailImage = jObject.getString("ThumbnailImage");
							category.inNavigationMenu = jObject.getBoolean("InNavigationMenu");
							category.groupByBrandInMenu = jObject.getBoolean("GroupByBrandInMenu");
							category.isActive = jObject.getBoolean("IsActive");
							category.updatedOn = jObject.getString("UpdatedOn");
							category.updatedBy = jObject.getString("UpdatedBy");
							category.subCategoriesCount = jObject.getInt("SubCategoriesCount");
							category.productsCount = jObject.getInt("ProductsCount");
							categories.add(category);
						}						
						// Tiles are drawn only after both arrays have parsed; tab hosts also get a
						// 5 dp spacer at the end of the container.
						if (!mobileHome.isEmpty()){
							getDisplayView(mobileHome);	
							if (activity instanceof TabMenuActivity) {
								int heightSpace = (int) Util.convertDpToPixels(5, activity);		
								LinearLayout.LayoutParams paramsSpace = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightSpace);
								View emptySpace = new View(activity);
								emptySpace.setLayoutParams(paramsSpace);
								layoutContainer.addView(emptySpace);
							}
						}else{
							Log.e(TAG, "e322=mobile home is empty");
						}
						
					} catch (JSONException e) {
						Log.e(TAG, "e325="+e.getMessage());
					}
				} else {
					Log.e(TAG, "e328=Response failed");
				}
			}
			// The spinner is hidden in every completed outcome; onCancelled hides it when
			// onPostExecute is skipped.
			spinner.setVisibility(View.GONE);
		}
		
		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Post downloads started by CBBWordPressProcess; each removes itself on completion or
	 * cancellation, and onDestroyView cancels the rest.
	 */
	ArrayList<DownloadTagInfo> activeTasks = new ArrayList<DownloadTagInfo>(); 
	
	/**
	 * Fetches the latest post of one category from the URL in params[0] and turns it into a banner
	 * through createABanner. The banner uses the post's full-size thumbnail, its link, its first
	 * category title upper-cased, and its title as the caption.
	 */
	class DownloadTagInfo extends AsyncTask<String, Void, CommandResponse> {
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;
			try {
				String url = params[0];
				cr = WebserviceAssessor.getData(url, null);
			}
			catch (Exception e) {
				Log.e(TAG, "e97="+ e.getMessage());
			}
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			// A missing post, thumbnail or category throws inside the try and is only logged, so
			// that category simply gets no banner.
			if(cr != null && cr.success) {
				try {
					JSONObject obj = new JSONObject(cr.message);					
					JSONArray posts = obj.getJSONArray("posts");
					JSONObject firstPost = posts.getJSONObject(0);
					
					String url = firstPost.getString("url");
					
					String title = firstPost.getString("title");
					
					JSONObject thumbnails = firstPost.getJSONObject("thumbnail_images");
					JSONObject fullImage = thumbnails.getJSONObject("full");
					String imageLink = fullImage.getString("url");
					int fullImageHeight = fullImage.getInt("height");
					
					JSONArray categories = firstPost.getJSONArray("categories");		
					JSONObject firstCategory = categories.getJSONObject(0);					
					String categoryName = firstCategory.getString("title");
					categoryName = categoryName.toUpperCase();
					createABanner(imageLink, url, categoryName,title);
				}
				catch (Exception e) {
					Log.e(TAG, "e109="+ e.getMessage());
				}
			}
			// Removes itself by identity; indexOf returns -1 when onDestroyView has already taken
			// it out.
			int index = activeTasks.indexOf(this);
			if(index != -1)
				activeTasks.remove(index);
		}
		
		@Override
		public void onCancelled() {
			Log.e("", "cancelling download word press tag");
			int index = activeTasks.indexOf(this);
			if(index != -1)
				activeTasks.remove(index);
		}
	}

	
	/**
	 * First link of the banner chain: it requests the single most recent media item of one
	 * Instagram user and shows it with createABannerInstagram, labelled Instagram. Whether or not
	 * that succeeds, onPostExecute then starts FixedTopBanner1. A cancelled task only clears its
	 * field, and the chain stops there.
	 */
	class DownloadInstagramInfo extends AsyncTask<Void, Void, CommandResponse> {
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			try {
				String clientId = "YOUR_INSTAGRAM_CLIENT_ID";
				String bloombindTwoStationsUserId = "199976423";
				String url = "https://api.instagram.com/v1/users/" + bloombindTwoStationsUserId + "/media/recent/?client_id=" + clientId + "&count=1";
				
				cr = WebserviceAssessor.getData(url, null);
			}
			catch (Exception e) {
				Log.e(TAG, "e191="+ e.getMessage());
			}
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			if(cr != null && cr.success) {
				try {
					JSONObject obj = new JSONObject(cr.message);
					// The caption text, the standard_resolution image URL and the post link all
					// come from the first entry of data; a post with no caption object throws, and
					// no banner is made.
					JSONArray data = obj.getJSONArray("data");
					
					// Caption
					JSONObject firstPost = data.getJSONObject(0);	
					JSONObject caption = firstPost.getJSONObject("caption");
					final String captionText = caption.getString("text");
					
					// Image
					firstPost = data.getJSONObject(0);
					JSONObject images = firstPost.getJSONObject("images");
					JSONObject standardResolutionImage = images.getJSONObject("standard_resolution");					
					String imgLink = standardResolutionImage.getString("url");
					
					// Link
					final String postLink = firstPost.getString("link");
					
					createABannerInstagram(imgLink, postLink, "Instagram", 5, captionText);
				}
				catch (Exception e) {
					Log.e(TAG, "e202="+ e.getMessage()+","+e);
				}
			}
			
			// Cleared before the next step starts, so a later startAnimation may begin a new
			// chain.
			instagramTask = null;
			
			if(fixed1Task == null) {
				fixed1Task = new FixedTopBanner1();
				fixed1Task.execute();
			}
			
		}
		
		@Override
		public void onCancelled() {
			instagramTask = null;
		}
	}
	
	/**
	 * The pending first chain step, or null when none is running; startAnimation checks it before
	 * starting a chain.
	 */
	DownloadInstagramInfo instagramTask = null;
	
	/**
	 * Second chain step: shows the latest post of category 23 as a banner, then starts
	 * FixedTopBanner2 whether or not that succeeded.
	 */
	class FixedTopBanner1 extends AsyncTask<Void, Void, CommandResponse> {
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			try {	
				String url = "http://app.cafe-news.example/?json=get_posts&count=1&category__in=23";
				cr = WebserviceAssessor.getData(url, null);
			}
			catch (Exception e) {
				Log.e(TAG, "e600="+ e.getMessage());
			}
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			if(cr != null && cr.success) {
				try {	
					Log.e("","after 0="+cr.message);
					cr.message = cr.message.trim();
					JSONObject obj = new JSONObject(cr.message);
					Log.e("","after 3");
					JSONArray posts = obj.getJSONArray("posts");
					JSONObject firstPost = posts.getJSONObject(0);
					
					String url = firstPost.getString("url");
					
					
					String title = firstPost.getString("title");
					
					JSONObject thumbnails = firstPost.getJSONObject("thumbnail_images");
					JSONObject fullImage = thumbnails.getJSONObject("full");
					
					Log.e("","after 1");
					String imageLink = fullImage.getString("url");
					int fullImageHeight = fullImage.getInt("height");
					
					JSONArray categories = firstPost.getJSONArray("categories");					
					JSONObject firstCategory = categories.getJSONObject(0);
					
					Log.e("","after 2");
					String categoryName = firstCategory.getString("title");
					categoryName = categoryName.toUpperCase();					
					createABanner(imageLink, url, categoryName,title);
				}
				catch (Exception e) {
					Log.e(TAG, "e605="+ e.getMessage());
				}
			}
			fixed1Task = null;
			
			if(fixed2Task == null) {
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
	 * The pending second chain step, or null once it has finished or been cancelled.
	 */
	FixedTopBanner1 fixed1Task;
	
	/**
	 * Third chain step: the same as FixedTopBanner1 but for category 24, after which it starts
	 * CBBWordPressProcess.
	 */
	class FixedTopBanner2 extends AsyncTask<Void, Void, CommandResponse> {
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			try {	
				String url = "http://app.cafe-news.example/?json=get_posts&count=1&category__in=24";
				cr = WebserviceAssessor.getData(url, null);
			}
			catch (Exception e) {
				Log.e(TAG, "e640="+ e.getMessage());
			}
			return cr;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr) {
			if(cr != null && cr.success) {
				try {	
					JSONObject obj = new JSONObject(cr.message);					
					JSONArray posts = obj.getJSONArray("posts");
					JSONObject firstPost = posts.getJSONObject(0);
					
					String url = firstPost.getString("url");
					
					String title = firstPost.getString("title");
					
					JSONObject thumbnails = firstPost.getJSONObject("thumbnail_images");
					JSONObject fullImage = thumbnails.getJSONObject("full");
					String imageLink = fullImage.getString("url");
					int fullImageHeight = fullImage.getInt("height");
					
					JSONArray categories = firstPost.getJSONArray("categories");					
					JSONObject firstCategory = categories.getJSONObject(0);					
					String categoryName = firstCategory.getString("title");
					categoryName = categoryName.toUpperCase();
					createABanner(imageLink, url, categoryName, title);
				}
				catch (Exception e) {
					Log.e(TAG, "e665="+ e.getMessage());
				}
			}
			
			
			// Here the next step starts before this field is cleared, the reverse of the earlier
			// steps; either order leaves only the pending step non-null once this returns.
			if(cbbTask == null) {
				cbbTask = new CBBWordPressProcess();
				cbbTask.execute();
			}
			
			
			
			fixed2Task = null;
		}
		
		@Override
		public void onCancelled() {
			fixed2Task = null;
		}
	}
		
	/**
	 * The pending third chain step, or null once it has finished or been cancelled.
	 */
	FixedTopBanner2 fixed2Task;
	
	/**
	 * Last chain step: fetches the category index and drops categories 23 and 24, which the fixed
	 * banners already show. It then starts one DownloadTagInfo for each remaining category that
	 * the stored user's interest flags select. No request is made when no user is saved in
	 * preferences.
	 */
	class CBBWordPressProcess extends AsyncTask<Void, Void, CommandResponse> {
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr = null;
			try {
				String url = "http://app.cafe-news.example/?json=get_category_index";
				User user = Util.getUserFromPreference(getActivity());
				if(user == null) {
					cr = null;
				}
				else {
					cr = WebserviceAssessor.getData(url, null);
				}				
			}
			catch (Exception e) {
				Log.e(TAG, "e465="+ e.getMessage());
			}
			return cr;
		}
		
		@Override
		protected void onPostExecute(CommandResponse cr) {
			if(cr != null && cr.success) {				
				try {
					ArrayList<WPCategory> wpCategories = new ArrayList<WPCategory>();
					JSONObject obj = new JSONObject(cr.message);
					JSONArray arr = obj.getJSONArray("categories");
					for(int i = 0; i < arr.length(); ++ i) {
						JSONObject item = arr.getJSONObject(i);
						WPCategory cat = new WPCategory();
						cat.id = item.getInt("id");
						cat.slug = item.getString("slug");
						cat.title = item.getString("title");
						cat.description = item.getString("description");
						cat.parent = item.getInt("parent");
						cat.postCount = item.getInt("post_count");
						if(cat.id == 23 || cat.id == 24) {
							// Categories 23 and 24 are shown by the fixed top banners
						}
						else {
							wpCategories.add(cat);
						}
					}
					if(wpCategories.size() > 0) {
						User user = Util.getUserFromPreference(getActivity());
						
						for(int i = 0; i < wpCategories.size(); ++ i) {
							WPCategory cat = wpCategories.get(i);
							
							// With no user, every category is downloaded; otherwise the title is
							// checked against the user's interest flags.
							if(user == null) {
								DownloadTagInfo task = new DownloadTagInfo();
								task.execute(getRecentPostLink(wpCategories.get(i).id));
								activeTasks.add(task);
							}
							else {
								boolean shouldDownload = false;
								
								// Matching is a case-sensitive substring search, and the first
								// keyword found decides; e.g. a title containing both tech and
								// gadget depends only on bTech. Fashion needs both fashion and
								// style in the title, and art needs both art and design.
								if(cat.title.contains("hack") && user.bLifeHack) {
									shouldDownload = true;
								}
								else if(cat.title.contains("tech") && user.bTech) {
									shouldDownload = true;
								}
								else if(cat.title.contains("entert") && user.bEntertainment) {
									shouldDownload = true;
								}
								else if(cat.title.contains("food") && user.bFood) {
									shouldDownload = true;
								}
								else if(cat.title.contains("parent") && user.bParent) {
									shouldDownload = true;
								}
								else if(cat.title.contains("health") && user.bHealth) {
									shouldDownload = true;
								}
								else if(cat.title.contains("fashion") && cat.title.contains("style") && user.bFashion) {
									shouldDownload = true;
								}
								else if(cat.title.contains("art") && cat.title.contains("design") && user.bArt) {
									shouldDownload = true;
								}
								else if(cat.title.contains("gadget") && user.bGadget) {
									shouldDownload = true;
								}
								else if(cat.title.contains("travel") && user.bTravel) {
									shouldDownload = true;
								}
								
								if(shouldDownload) {
									DownloadTagInfo task = new DownloadTagInfo();
									task.execute(getRecentPostLink(wpCategories.get(i).id));
									activeTasks.add(task);
								}
							}
						}
					}
				}
				catch (Exception e) {
					Log.e(TAG, "e667="+ e.getMessage());
				}
			}
			cbbTask = null;
		}
		
		@Override
		public void onCancelled() {
			cbbTask = null;
		}

		/**
		 * Plain holder for one entry of the category index; only id and title are used when
		 * choosing categories.
		 */
		class WPCategory {
			public int id;
			public String slug;
			public String title;
			public String description;
			public int parent;
			public int postCount;
		}
	}
	
	/**
	 * The pending last chain step, or null once it has finished or been cancelled.
	 */
	CBBWordPressProcess cbbTask = null;
	
	View prevView = null;
	
}
