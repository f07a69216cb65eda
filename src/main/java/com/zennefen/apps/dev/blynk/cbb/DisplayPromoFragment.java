/*
 * Shows one stored promotion. While the view is built, it reads the promotion's row from the local
 * SQLite table using the "ID" argument and stamps the row's last_viewed_date. It then dispatches
 * on the row's action text to the matching Action helper: audio, video, YouTube, popup, web view,
 * HTML, product page, image with text, or full-screen image. The row's values are kept in instance
 * fields, so getDataFromLocalDatabase must fill them before runAction reads them. runAction also
 * maps link_type to linkType and installs a click listener that swaps this fragment for
 * TabActionFragment. The MediaPlayer created in onCreateView is handed to the audio action, and
 * both the click handler and onDestroy may stop and release it.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Action;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.Calendar;

public class DisplayPromoFragment extends Fragment{
	
	/**
	 * Log tag used by the database read.
	 */
	private static String TAG=DisplayPromoFragment.class.getCanonicalName();
	
	/**
	 * Compared case-insensitively against the link_type column, giving linkType 0, 1 or 2 in
	 * runAction.
	 */
	private final String LINK_NONE = "None";
	private final String LINK_OPEN_PRODUCT_PAGE = "Open Product Page";
	private final String LINK_JUMP_TO_URL = "Jump to URL";
	
	/**
	 * Compared case-insensitively against the action column in runAction. SEND_EMAIL matches there
	 * but starts nothing.
	 */
	private final String PLAY_AUDIO="Play audio";	
	private final String PLAY_VIDEO="Play video";
	private final String PLAY_YOUTUBE_VIDEO="Play youtube video";
	private final String POPUP_MESSAGE="Popup message";
	private final String SEND_EMAIL="Send e-mail";
	private final String LAUNCH_URL="Launch URL";
	private final String OPEN_HTML_VIEW="Open HTML View";
	private final String OPEN_PRODUCT_PAGE="Open product page";
	private final String OPEN_PROMOTION_PAGE="Open promotions page";
	private final String DISPLAY_IMAGE_TEXT = "Display Image+Text";
	private final String DISPLAY_FULL_SCREEN_IMAGE = "Display Full-screen Image";
	
	private Activity activity = null;
	
	private RelativeLayout videoLayout;
	private FrameLayout videoContainer;
	private WebView launchContainer;
	/**
	 * Set to null once released, so any later stop and release is skipped.
	 */
	private MediaPlayer mp;
	/**
	 * 1 means product page and 2 means jump to URL. It stays 0 until runAction sets it, so no
	 * click navigates before then.
	 */
	private int linkType;

	private TextView name;
	private TextView text;
	private VideoView vView;
	private ProgressBar pBar;
	private String audioUrl;
	private String message;
	private String videolink;
	private String backgroundlink;
	private String url;
	private String htmlContent;
	private String actionName;
	private String product;
	private String imageToDisplayURL;
	private String linkUrl;
	/**
	 * Read as ints from the row and passed unchanged to Action.setupVideoView.
	 */
	private int videoPosX;
	private int videoPosY;
	private int videoSizeX;
	private int videoSizeY;
	/**
	 * Text of the action column that picks the branch in runAction. When it is null, nothing runs
	 * and no click listener is installed.
	 */
	private String action;
	/**
	 * Raw link_type text. It is forwarded to TabActionFragment under the "linkType" key, not the
	 * numeric linkType.
	 */
	private String typeAction;
	private String GUID;
	private String youtubeUrl;
	private LinearLayout standardLayout;
	private Display display;
	LinearLayout webViewlayout;
	private ImageView background;
	private View mainView;

	/**
	 * Loaded in onCreate from preferences and used only to colour the page background in
	 * onCreateView.
	 */
	AppConfig config;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config=Util.getConfigFromPreference(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mainView = inflater.inflate(R.layout.promotion_fragment, container, false);
		
		
		activity=this.getActivity();
		background = (ImageView) mainView
				.findViewById(R.id.promo_image);
		videoLayout=(RelativeLayout)mainView.findViewById(R.id.video_layout);
		standardLayout=(LinearLayout)mainView.findViewById(R.id.standard_layout);
		webViewlayout=(LinearLayout)mainView.findViewById(R.id.webview_layout);

		videoContainer = (FrameLayout)mainView.findViewById(R.id.video_container);

		launchContainer = (WebView)mainView.findViewById(R.id.launch_container);
		name = (TextView)mainView.findViewById(R.id.promo_name);
		text=(TextView)mainView.findViewById(R.id.promo_description);

		vView=(VideoView)mainView.findViewById(R.id.promotion_video_view);
		pBar=(ProgressBar)mainView.findViewById(R.id.promotion_progress_bar);
		
		// Passed to Action.setupVideoView along with the stored position and size.
		display=activity.getWindowManager().getDefaultDisplay();		
		// A fresh player is made on every view creation, replacing any earlier one held in mp.
		mp=new MediaPlayer();
		
		// Without arguments, no row is loaded and no action runs. The inflated layout is still
		// returned with its configured colours.
		Bundle mArgs = getArguments();
		if (mArgs!=null){
			String ID = mArgs.getString("ID");	//unique id of the promotions 
			mArgs.getString("type");
			Log.e("ALOHA","INSIDE DISPLAY PROMO");
			// This also calls runAction, so playback, dialogs or web content start before
			// onCreateView returns. mainView is already assigned by this point, which setupTouch
			// needs.
			getDataFromLocalDatabase(ID);
		}	

		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
		return mainView;
	}
	/**
	 * Branches are tested in order and the first match wins. An unmatched action text starts
	 * nothing but still gets the link mapping and the click listener.
	 */
	private void runAction(){
		if (action != null){
			Log.e("ALOHA","action = "+action);
			if (action.equalsIgnoreCase(PLAY_AUDIO)){	//audio
				Log.e("ALOHA","ACtion play audio");
				Action.playAudio(audioUrl, backgroundlink, message, background, activity, 
						mp, standardLayout, videoLayout);
			}else if (action.equalsIgnoreCase(PLAY_VIDEO)){		//video								
				Action.setupVideoView(videolink, backgroundlink, message,
						activity, vView, pBar,videoPosX, videoPosY, videoSizeX, videoSizeY, mainView, 
						standardLayout, videoLayout, display);
			}else if (action.equalsIgnoreCase(PLAY_YOUTUBE_VIDEO)){
				Action.playYoutubeVideo(youtubeUrl, message, activity, typeAction, product, linkUrl);
			}else if (action.equalsIgnoreCase(POPUP_MESSAGE)){			//just a popup message
				// Pressing OK starts BlankActivity and finishes the host activity, so the
				// promotion closes along with the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Info")  
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	Intent i = new Intent(getActivity(), BlankActivity.class);
                    	getActivity().startActivity(i);
                    	getActivity().finish();
                    }
                });

                builder.show();
			}else if (action.equalsIgnoreCase(SEND_EMAIL)){	//e-mail action is not handled here
			}else if (action.equalsIgnoreCase(LAUNCH_URL)){
				Action.launchWebViewUrl(url, message, launchContainer,
						videoLayout, standardLayout, videoContainer);			//launch url
			}else if (action.equalsIgnoreCase(OPEN_HTML_VIEW)){
				Action.displayHtmlText(htmlContent, message,
						launchContainer,videoLayout,
						standardLayout, webViewlayout);				//display html view
			}else if (action.equalsIgnoreCase(OPEN_PRODUCT_PAGE)){
				Action.setGoProductPage(this, product, pBar);			//open product page
			}else if (action.equalsIgnoreCase(OPEN_PROMOTION_PAGE)){
				Action.launchWebViewMessage(null, message, launchContainer,
						videoLayout,
						standardLayout, videoContainer);			//open promotion page
			}else if (action.equalsIgnoreCase(DISPLAY_IMAGE_TEXT)){
				Action.displayImageText(imageToDisplayURL, htmlContent,
						message,background, text,
						activity, videoLayout, standardLayout);				//display image and text
			}else if (action.equalsIgnoreCase(DISPLAY_FULL_SCREEN_IMAGE)){
				// Name, description and background image are hidden so they do not show alongside
				// the zoom view.
				Action.setupZoomFullScreenView(backgroundlink, activity, mainView);
				name.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				background.setVisibility(View.GONE);
			}
			
			// linkType follows the text of the link_type column; an unrecognised text leaves 0.
			if (typeAction != null){
				if (typeAction.equalsIgnoreCase(LINK_NONE)){
					linkType = 0;
				}else if (typeAction.equalsIgnoreCase(LINK_OPEN_PRODUCT_PAGE)){
					linkType = 1;
				}else if (typeAction.equalsIgnoreCase(LINK_JUMP_TO_URL)){
					linkType = 2;
				}
			}

			// Runs for every non-null action, whichever branch matched.
			setupTouch();
		}
	}
	/**
	 * The listener sits on the whole root view, so a tap anywhere on the page counts.
	 */
	private void setupTouch(){
		mainView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click only navigates when linkType is non-zero, so "None" or an unknown link_type
				// keeps the tap on this page.
				if (linkType != 0) {
					// Audio is stopped and released before leaving. Setting mp to null keeps
					// onDestroy from releasing it a second time.
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}
					// Bundle keys read by TabActionFragment. The promotion's message, product and
					// link URL go along with the link text.
					Fragment fr = new TabActionFragment();
					Bundle bundle = new Bundle();
					bundle.putString("linkType", typeAction);
					bundle.putString("product",product);
					bundle.putString("message", message);
					bundle.putString("linkUrl", linkUrl);
					fr.setArguments(bundle);
					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					// The replacement in frame_container is added to the back stack, so Back
					// returns to this promotion.
					transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
					transaction.replace(R.id.frame_container, fr, "TAB ACTION");
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		});
	}
	/**
	 * ID is used as a LIKE pattern, so % or _ inside it can match several rows. With several
	 * matches, the fields end up holding the last row's values. With none, the strings stay null
	 * and the ints keep their defaults, so runAction does nothing.
	 */
	private void getDataFromLocalDatabase(String ID){

		PromoDatabaseHandler handler = new PromoDatabaseHandler(activity);
		SQLiteDatabase db = handler.getWritableDatabase();
		
		String query = "SELECT * FROM " + PromoDatabaseHandler.getDBTableName(activity) + " WHERE id LIKE ?" ;
		Log.e(TAG, "STRING QUERY = "+query);

		// String.valueOf turns a null ID into the text "null", which is then used as the pattern.
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ID)});
		
		while (cursor.moveToNext()){
			//retrieve data here
			GUID = cursor.getString(cursor.getColumnIndex("id"));
			Log.e(TAG, "ID = "+GUID);
			videolink = cursor.getString(cursor.getColumnIndex("video_link"));
			Log.e(TAG, "videoLink="+videolink);
			backgroundlink = cursor.getString(cursor.getColumnIndex("background_link"));
			Log.e(TAG, "bg link = "+backgroundlink);
			videoPosX = cursor.getInt(cursor.getColumnIndex("video_pos_x"));
			videoPosY = cursor.getInt(cursor.getColumnIndex("video_pos_y"));
			videoSizeX = cursor.getInt(cursor.getColumnIndex("video_size_x"));
			videoSizeY = cursor.getInt(cursor.getColumnIndex("video_size_y"));
			message = cursor.getString(cursor.getColumnIndex("message"));
			action = cursor.getString(cursor.getColumnIndex("action"));
			Log.e(TAG, "action="+action);

			htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
			url = cursor.getString(cursor.getColumnIndex("url"));
			audioUrl = cursor.getString(cursor.getColumnIndex("audio_url"));
			youtubeUrl = cursor.getString(cursor.getColumnIndex("youtube_url"));
			product = cursor.getString(cursor.getColumnIndex("product"));
			imageToDisplayURL = cursor.getString(cursor.getColumnIndex("image_display_url"));
			typeAction = cursor.getString(cursor.getColumnIndex("link_type"));
			linkUrl = cursor.getString(cursor.getColumnIndex("link_url"));
			
			actionName = cursor.getString(cursor.getColumnIndex("action"));
		}
		cursor.close();
		
		// Month comes from Calendar as 0-based, hence the +1. No part is zero-padded, so the fifth
		// of March at 9:07 becomes "-3-5 9:7" after the year.
		Calendar c = Calendar.getInstance();
		String nowTime = c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+ c.get(Calendar.DATE)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE);
		String whereClause = "id=?";
		ContentValues v = new ContentValues();
		v.put("last_viewed_date",nowTime);
		
		// The update matches id exactly, while the read uses LIKE, and the stamp is written even
		// when no row was read.
		db.update(PromoDatabaseHandler.getDBTableName(getActivity()), v, whereClause, new String[]{String.valueOf(ID)});
		// The database can close before runAction because every value it needs has already been
		// copied into fields.
		db.close();
		handler.close();
		runAction();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (vView != null){
			vView.stopPlayback();
			vView = null;
		}
		if (mp != null){
			mp.stop();
			mp.release();
			mp = null;
		}
	}
}
