package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.util.Action;

/**
 * Plays a promotion's YouTube video; the id comes in the extra "youtubeId" (with "linkType",
 * "product", "linkUrl" and "message" beside it). The message shows under the player.
 */
public class YoutubeActivity extends FragmentActivity
{

	private static String TAG = YoutubeActivity.class.getCanonicalName();

	private ActionBar actionBar;
	private LayoutInflater inflator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_activity);

		actionBar = this.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		customizedActionBarTitleAndBack("Video", "");

		String youtubeId = getIntent().getStringExtra("youtubeId");
		Log.e(TAG, "YOUTUBE ID = " + youtubeId);
		// A recreated activity gets its player fragment back from the fragment manager.
		if (youtubeId != null && savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_container, Action.PlayerYouTubeFrag.newInstance(youtubeId))
					.commit();
		}

		TextView message = (TextView) findViewById(R.id.promo_description);
		message.setText(getIntent().getStringExtra("message"));
		// A tap on the message opens the link panel in the player's place; the extras hold the
		// keys that TabActionFragment reads.
		message.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Fragment fr = new TabActionFragment();
				fr.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container, fr, "TAB ACTION")
						.addToBackStack(null)
						.commit();
			}
		});
	}

	public void customizedActionBarTitleAndBack(String strTitle, String strBack)
	{
		View view = inflator.inflate(R.layout.display_promo_action_menu, null);

		LinearLayout backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
		TextView backText = (TextView) view.findViewById(R.id.back_text);
		TextView title = (TextView) view.findViewById(R.id.title);

		backIcon.getDrawable().setColorFilter(getResources().getColor(R.color.blue_theme), PorterDuff.Mode.SRC_ATOP);
		backText.setText(strBack);
		backText.setTextColor(getResources().getColor(R.color.blue_theme));
		title.setText(strTitle);
		title.setTextColor(getResources().getColor(R.color.black_theme));
		backLayout.setVisibility(View.INVISIBLE);
		// The back control shows only while a fragment tagged "TAB ACTION" is visible.
		Fragment myFragment = this.getSupportFragmentManager().findFragmentByTag("TAB ACTION");
		if (myFragment != null && myFragment.isVisible())
		{
			backLayout.setVisibility(View.VISIBLE);
			backLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getSupportFragmentManager().popBackStack();
				}
			});
		}
		actionBar.setCustomView(view);
	}
}
