/*
 * Hosts a single promotion pop-up, DisplayPromoFragment, chosen by the "ID" and "type" extras of
 * the launching intent. On creation it stops MyBLEService, hides the action bar and adds the
 * pop-up under the PROMO_POPUP tag. onBackPressed and onPause use that tag to find the pop-up
 * again. Back leaves for BlankActivity and finishes this activity, unless the pop-up exists but is
 * hidden. Pausing removes a visible pop-up.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.beacon.MyBLEService;

public class DisplayPromoActivity extends FragmentActivity
{

	private static String TAG = DisplayPromoActivity.class.getCanonicalName();

	private ActionBar actionBar;
	private LayoutInflater inflator;
	private static String PROMO_POPUP = "promo popup";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getActionBar().hide();
		setContentView(R.layout.display_promo_activity);

		// The BLE service is stopped each time this activity is created, before any promotion is
		// shown.
		this.stopService(new Intent(this, MyBLEService.class));
		actionBar = this.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		customizedActionBarTitleAndBack("Promotion", "");
		Bundle extras = getIntent().getExtras();
		Log.e(TAG, "EXTRAS = " + extras);

		if (extras != null)
		{
			String value = extras.getString("ID");
			Log.e(TAG, "ID VALUE = " + value);
			String type = extras.getString("type");
			Log.e(TAG, "TYPE = " + type);
			// The pop-up is added only when both extras are present; otherwise the container stays
			// empty, and Back goes straight to BlankActivity.
			if (value != null && type != null)
			{
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				Fragment fragment = new DisplayPromoFragment();
				// This tag must match the PROMO_POPUP lookups in onBackPressed and onPause, or
				// both of them find nothing.
				transaction.replace(R.id.frame_container, fragment, PROMO_POPUP);
				Bundle bundle = new Bundle();
				bundle.putString("ID", value);
				bundle.putString("type", type);
				fragment.setArguments(bundle);
				transaction.commit();
			}
		}
	}

	@Override
	public void onBackPressed()
	{

		// Back leaves for BlankActivity when the popup is visible or was never added; when it
		// exists but is hidden under the link panel, Back pops the panel.
		DisplayPromoFragment myFragment = (DisplayPromoFragment) this.getSupportFragmentManager().findFragmentByTag(PROMO_POPUP);
		if (myFragment != null && myFragment.isVisible())
		{
			Intent intent = new Intent(DisplayPromoActivity.this, BlankActivity.class);
			startActivity(intent);
			finish();
		}
		else if (myFragment == null)
		{
			Intent intent = new Intent(DisplayPromoActivity.this, BlankActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		DisplayPromoFragment myFragment = (DisplayPromoFragment) this.getSupportFragmentManager().findFragmentByTag(PROMO_POPUP);
		// A visible pop-up is removed when the activity pauses, so after the user returns the
		// lookup finds nothing and Back leaves for BlankActivity.
		if (myFragment != null && myFragment.isVisible())
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(myFragment);
			transaction.commit();
		}
	}

	/**
	 * Builds a header view from display_promo_action_menu with the given title and back text,
	 * tinting the back icon and text with the blue theme color and the title with the black one.
	 */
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
		// The back link stays invisible unless a visible fragment tagged "TAB ACTION" exists;
		// tapping it then pops the back stack.
		backLayout.setVisibility(View.INVISIBLE);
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
	}
}
