/*
 * Plays one video from a URI given in the fragment arguments. The video is placed and sized on
 * screen by coordinates scaled from a 640x1136 reference, over a background image loaded in the
 * background. Arguments are read in onCreate and applied in onCreateView, which also hides the
 * action bar of the hosting menu activity. When playback ends this fragment is popped off the back
 * stack, and onDestroy stops playback.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class VideoPlayerFragment extends Fragment{

	/**
	 * Argument keys: callers put the two link strings and the four integer geometry values under
	 * these names.
	 */
	public static final String VIDEO_URI		= "video uri";
	public static final String BACKGROUND_URI = "background image link";

	public static final String VIDEO_POS_X 	 = "pos x";
	public static final String VIDEO_POS_Y 	 = "pos y";
	public static final String VIDEO_SIZE_X 	 = "size x";
	public static final String VIDEO_SIZE_Y 	 = "size y";
	AppConfig config;
	Activity activity;
	Bundle data;
	int videoWidth, videoHeight;
	int videoX, videoY;
	String strVideoLink, strBackgroundLink;

	View mainView;
	VideoView vView;
	ViewGroup vGroup;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
		data = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {
		mainView = inflater.inflate(R.layout.video_player_layout,null);

		if(data != null){
			strVideoLink = data.getString(VIDEO_URI);
			Log.e("","Going to Playing this video="+strVideoLink);
			strBackgroundLink = data.getString(BACKGROUND_URI);
			// Any missing geometry value defaults to -1.
			videoX = data.getInt(VIDEO_POS_X, -1);
			videoY = data.getInt(VIDEO_POS_Y, -1);
			videoWidth = data.getInt(VIDEO_SIZE_X, -1);
			videoHeight = data.getInt(VIDEO_SIZE_Y, -1);
		}

		Uri uri = Uri.parse(strVideoLink);	
		Log.e("", "uri = //"+uri+"//");
		// An empty link equals Uri.EMPTY, so it shows a toast and pops the back stack.
		if(uri==null||uri.equals(Uri.EMPTY)){
			Log.e("VideoPlayerFragment", "Error! Invalid URI! uri = "+uri);
			Toast.makeText(activity, "Content link invalid", Toast.LENGTH_SHORT).show();
			exitPage();
		}

		vGroup = (ViewGroup)mainView.findViewById(R.id.video_player_layout_root);     
		
		String strBackgroundLink = data.getString(BACKGROUND_URI);
		ImageLoader imgLoader = new ImageLoader();
		imgLoader.setListener(new ImageLoader.OnDoneLoadImageListener() {

			@Override
			public void update(Bitmap bmp) {
				// The bitmap can arrive after the fragment is detached; the check keeps
				// getResources from running without an activity.
				if( getActivity() != null){
					vGroup.setBackground(new BitmapDrawable(getResources(), bmp));
				}
			}
		});
		imgLoader.execute(strBackgroundLink);

		vView = (VideoView)mainView.findViewById(R.id.videoView1);
		vView.setVideoURI(uri);
		vView.requestFocus();
		// Playback is requested before the listeners are set. The progress bar stays visible until
		// the prepared callback hides it.
		vView.start();

		vView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				ProgressBar bar = (ProgressBar)mainView.findViewById(R.id.progressBar1);
				bar.setVisibility(View.INVISIBLE);	
			}
		});

		vView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				// The page closes itself when the video finishes.
				exitPage();		
			}
		});

		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		// positions and sizes are given relative to a 640x1136 reference screen
		ViewGroup.LayoutParams params = vView.getLayoutParams();
		// Each value is scaled by screen size over reference size. For example, videoX 320 on a
		// 1080 px wide screen gives 320/640*1080 = 540 px; sizes are truncated to whole pixels
		// when set.
		float x = (((float)videoX) / 640 ) * screenWidth;
		float y = (((float)videoY) / 1136 ) * screenHeight;
		float w = (((float)videoWidth) / 640 ) * screenWidth;
		float h = (((float)videoHeight) / 1136 ) * screenHeight;

		params.width = (int)w;
		params.height = (int)h;

		vView.setLayoutParams(params);
		vView.setX(x);
		vView.setY(y);
		
		if(getActivity() instanceof SlidingMenuActivity){
			((SlidingMenuActivity) getActivity()).customizedActionBarHide();
		}else if(getActivity() instanceof TabMenuActivity){
			((TabMenuActivity) getActivity()).customizedActionBarHide();
		}
		
		return mainView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the player and drops the reference, so a later call skips this step.
		if(vView != null){
			vView.stopPlayback();
			vView = null;
		}
	}


	private void exitPage(){

		// Pops the top back stack entry, returning to the screen that opened the video.
		getFragmentManager().popBackStack();

	}

}
