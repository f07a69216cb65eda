/*
 * Plays a video from the "Video_Link" extra in a VideoView created at runtime, sizing and placing
 * it by scaling coordinates given against a 640x1136 reference screen to the real display. When
 * the screen is taller than wide, a background image from "BG_Link" is loaded and the video keeps
 * its scaled size; otherwise the video fills the screen, centered. Without extras, it shows a
 * toast and finishes. In every case it installs a custom action bar with a title and a back
 * control.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

public class FullScreenVideoActivity extends FragmentActivity {

	/**
	 * Held as a field so onBackPressed can stop playback; it stays null when the intent had no
	 * extras.
	 */
	VideoView v;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_video_layout);

		FrameLayout videoContainer = (FrameLayout) findViewById(R.id.video_container);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			String bgLink = bun.getString("BG_Link");
			final int posX = bun.getInt("Pos_X");
			final int posY = bun.getInt("Pos_Y");
			int sizeX = bun.getInt("Size_X");
			int sizeY = bun.getInt("Size_Y");
			String link = bun.getString("Video_Link");
			Uri uri = Uri.parse(link);

			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			final int screenWidth = size.x;
			final int screenHeight = size.y;
			final int baseSizeX = 640;
			final int baseSizeY = 1136;
			// Scales the reference sizes to the screen: Size_X 320 on a 1080-wide screen gives
			// 320/640 × 1080 = 540, and Size_Y 568 on a 1920-tall screen gives 568/1136 × 1920 =
			// 960.
			int targetSizeX = (int) ((sizeX / (float) baseSizeX) * screenWidth);
			int targetSizeY = (int) ((sizeY / (float) baseSizeY) * screenHeight);


			if (screenWidth < screenHeight) { // Load the video as a part of the background
				ImageView ivBg = (ImageView) findViewById(R.id.iv_bg);
				ImageLoader loader = new ImageLoader(this);
				loader.displayImage(ivBg, bgLink, R.drawable.empty, 1000);
			}

			v = new VideoView(this);
			v.setVideoURI(uri);
			v.requestFocus();
			v.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The media controller is attached only when the player reports a video size,
					// and it is then shown for 2000 ms.
					mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
						@Override
						public void onVideoSizeChanged(MediaPlayer mp,
								int width, int height) {
							MediaController mc = new MediaController(
									FullScreenVideoActivity.this);
							v.setMediaController(mc);
							mc.setAnchorView(v);
							mc.show(2000);
						}
					});

					// Position is scaled the same way as size: Pos_X 160 on a 1080-wide screen
					// gives 270. It is applied once the player is prepared, in both orientations.
					int videoX = (int)((posX/640f) * screenWidth);
					int videoY = (int)((posY/1136f) * screenHeight);
					v.setX(videoX);
					v.setY(videoY);

					v.start();
					findViewById(R.id.pbar).setVisibility(View.GONE);
				}
			});

			// In landscape, load the video as fullscreen and no background
			if (screenWidth > screenHeight) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						screenWidth, screenHeight);
				params.gravity = Gravity.CENTER;
				videoContainer.addView(v, params);
			} else {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(targetSizeX,
						targetSizeY);
				videoContainer.addView(v, params);
			}

		} else {
			Toast.makeText(this, "Couldn't find the video", Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		customizedActionBarTitleAndBack("Promotions", "Back");
	}

	/**
	 * Stops the player before closing so playback does not continue; v is null when the intent
	 * carried no extras.
	 */
	@Override
	public void onBackPressed() {

		if (v != null) {
			v.stopPlayback();
		}
		finish();
	}

	/**
	 * Inflates a custom action bar, shows its fragment-style section, centers the title and wires
	 * the back area to finish. The back text is shortened by the combined length: "Back" plus
	 * "Promotions" is 14 characters, below 25, so it is kept. A total from 25 to 32 resets the
	 * back text to "Back", and a total above 32 hides it.
	 */
	public void customizedActionBarTitleAndBack(String strTitle, String strBack) {

		ActionBar actionBar = this.getActionBar();
		AppConfig config = Util.getConfigFromPreference(this);
		Flag.Theme theme = Flag.Theme.getTheme(config.theme);

		View view = getLayoutInflater().inflate(R.layout.sliding_action_menu,
				null);

		ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
		TextView backText = (TextView) view.findViewById(R.id.back_text);
		LinearLayout backLayout = (LinearLayout) view
				.findViewById(R.id.back_layout);
		RelativeLayout fragmentAction = (RelativeLayout) view
				.findViewById(R.id.fragment_action);
		RelativeLayout activityAction = (RelativeLayout) view
				.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.VISIBLE);
		activityAction.setVisibility(View.GONE);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		// Move the text to center
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText
				.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		titleText.setLayoutParams(params);

		// check total length of bothText
		int bucket2 = 25;
		int bucket3 = 32;
		int len1 = strBack.length();
		int len2 = strTitle.length();
		int totalLen = len1 + len2;
		if (totalLen > bucket3) {
			strBack = "";
		} else if (totalLen >= bucket2) {
			strBack = "Back";
		}

		backText.setText(strBack);
		Log.e("", "setting titleText with " + strTitle);
		titleText.setText(strTitle);

		Util.changeImageColor(backIcon, theme, this);
		Util.changeTextColorActionBar(backText, theme, this);
		Util.changeTitleTextColorActionBar(titleText, theme, this);
		// Embed onClick event into the custom action bar view
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		actionBar.setCustomView(view);
		actionBar.show();
	}

}
