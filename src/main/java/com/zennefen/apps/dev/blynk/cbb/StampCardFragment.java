/*
 * Shows a stamp card: a background image plus up to nine copies of a stamp image, each downloaded
 * by its own ImageLoader from links in the fragment arguments, with the stamps laid out in a
 * three-by-three grid over the root view. Both download listeners increment one shared counter, so
 * the progress bar is hidden and the redeem button shown only after both images arrive, in either
 * order. The redeem button opens CameraActivity. On a successful scan, each matching code adds a
 * stamp, and the fragment replaces itself with a new instance built from the updated count.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class StampCardFragment extends Fragment {
	/**
	 * Argument keys. The caller must put all three in the bundle before the view is created,
	 * because onCreateView reads them without checking.
	 */
	public static final String BACKGROUND_LINK = "background image link";
	public static final String STAMP_LINK = "stamp image link";
	public static final String STAMP_NUM = "number of stamps";

	private static final String TAG = "RewardFragment";
	String strBackgroundLink;
	String strStampLink;
	/**
	 * Stamps to draw, capped at 9 because the grid has only nine slots. Valid scans add to this
	 * count in onActivityResult.
	 */
	int numStamp = 0;
	/**
	 * Finished image downloads. It reaches totalToLoad once the background and the stamp image
	 * have both arrived.
	 */
	int loadedNum = 0;
	final int totalToLoad = 2;
	View mainView;
	Bitmap bmpStamp;
	private ProgressBar pBar;
	private Button btnScan;
	ImageView ivClose;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater
				.inflate(R.layout.stamp_card_layout, container, false);

		ivClose = (ImageView)mainView.findViewById(R.id.iv_close_button);
		ivClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.e("", "click Close Button point card");
				FragmentManager fm = getActivity()
                        .getSupportFragmentManager();
                fm.popBackStack();
				
			}
		});
		// get parameters
		Bundle bundle = this.getArguments();

		// Bundle.getInt returns 0 when the key is absent, which gives an empty card.
		numStamp = bundle.getInt(STAMP_NUM);
		// The cap keeps every stamp index inside the nine switch cases below, so a stored count of
		// 12 is drawn as 9.
		if (numStamp > 9)
			numStamp = 9;
		strBackgroundLink = bundle.getString(BACKGROUND_LINK);
		strStampLink = bundle.getString(STAMP_LINK);

		// show progress bar
		pBar = (ProgressBar) mainView.findViewById(R.id.progressBar1);

		// for background
		ImageLoader loader = new ImageLoader();
		loader.setListener(new ImageLoader.OnDoneLoadImageListener() {
			@Override
			public void update(Bitmap bmp) {

				mainView.setBackground(new BitmapDrawable(mainView.getResources(), bmp));
				// Both listeners increment this one counter, so whichever download finishes second
				// removes the progress bar.
				loadedNum++;

				if (loadedNum == totalToLoad)
					removeProgressBar();
			}
		});
		loader.execute(strBackgroundLink);

		// for stamp
		ImageLoader stampLoader = new ImageLoader();
		stampLoader.setListener(new ImageLoader.OnDoneLoadImageListener() {
			@Override
			public void update(Bitmap bmp) {

				bmpStamp = bmp;
				ImageView iw;
				// Grid origin and cell spacing in pixels, used as view positions before the 1.6
				// scale is applied.
				int OFF_X = 110, OFF_Y = 590, WIDTH = 350, HEIGHT = 340;

				// The switch fills the grid row by row, at column x % 3 and row x / 3. For
				// example, x = 4 is column 1, row 1, so X = 110 + 350 = 460 and Y = 590 + 340 =
				// 930.
				for (int x = 0; x < numStamp; x++) {
					iw = new ImageView(getActivity());
					iw.setImageBitmap(bmpStamp);
					// Views scale about their centre by default, so each stamp grows outward
					// around its slot.
					iw.setScaleX((float) 1.6);
					iw.setScaleY((float) 1.6);

					switch (x) {
					case 0:
						iw.setX(OFF_X + 0);
						iw.setY(OFF_Y + 0);
						break;
					case 1:
						iw.setX(OFF_X + WIDTH * 1);
						iw.setY(OFF_Y + 0);
						break;
					case 2:
						iw.setX(OFF_X + WIDTH * 2);
						iw.setY(OFF_Y + 0);
						break;
					case 3:
						iw.setX(OFF_X + 0);
						iw.setY(OFF_Y + HEIGHT * 1);
						break;
					case 4:
						iw.setX(OFF_X + WIDTH * 1);
						iw.setY(OFF_Y + HEIGHT * 1);
						break;
					case 5:
						iw.setX(OFF_X + WIDTH * 2);
						iw.setY(OFF_Y + HEIGHT * 1);
						break;
					case 6:
						iw.setX(OFF_X + 0);
						iw.setY(OFF_Y + HEIGHT * 2);
						break;
					case 7:
						iw.setX(OFF_X + WIDTH * 1);
						iw.setY(OFF_Y + HEIGHT * 2);
						break;
					case 8:
						iw.setX(OFF_X + WIDTH * 2);
						iw.setY(OFF_Y + HEIGHT * 2);
						break;
					}
					((ViewGroup) mainView).addView(iw, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				
				loadedNum++;

				if (loadedNum == totalToLoad)
					removeProgressBar();
			}
		});
		// This request and the background request run independently, and the listener code does
		// not depend on which one completes first.
		stampLoader.execute(strStampLink);
		
		// redeem button
		btnScan = (Button) mainView.findViewById(R.id.btn_redeem);
		// Opens the camera with request code 0. The scan result comes back through
		// onActivityResult on this fragment.
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), CameraActivity.class);
				intent.putExtra("Origin Activity", "SLIDING");
				startActivityForResult(intent, 0);

			}
		});
		// hide until all images ready
		btnScan.setVisibility(View.INVISIBLE);
		
		// hide menu
		if (getActivity() instanceof TabMenuActivity) {
			// A tab host also has its tab menu hidden; a sliding host has only its action bar
			// hidden.
			Util.hideTabMenu(getActivity());
			((TabMenuActivity) getActivity()).customizedActionBarHide();
		}
		else if (getActivity() instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) getActivity()).customizedActionBarHide();
		}

		return mainView;
	}
	
    private void removeProgressBar () 
    {
		// Called only from the download listeners, once loadedNum reaches totalToLoad.
		pBar.setVisibility(View.GONE);
		btnScan.setVisibility(View.VISIBLE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.e(TAG, "requestCode = " + requestCode);
		// Only RESULT_OK is processed, so a cancelled scan leaves the card unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Log.e(TAG, "resultCode = " + resultCode);
			String[] datas = intent
					.getStringArrayExtra("scanData");
			intent.getIntExtra("scanMode", 0);

			// Each scanned string is checked on its own, and every non-matching entry shows its
			// own toast.
			for (String eachResult : datas) {
				if (eachResult.equalsIgnoreCase("blynkstampqr")) {
					// The count can go past 9 here, and the new instance caps it again. For
					// example, 8 stamps plus two valid scans passes 10, which is drawn as 9.
					numStamp++;

				} else {
					Toast.makeText(getActivity(),
							"Invalid QR Code! Please Try Again!",
							Toast.LENGTH_SHORT).show();
				}
				Log.e("RES", "Result=" + eachResult);
			}

			// rebuild this fragment
			Fragment newFragment = new StampCardFragment();
			// The new instance gets the same two links, so it downloads both images again.
			Bundle args = new Bundle();
			args.putString(BACKGROUND_LINK,
					strBackgroundLink);
			args.putString(STAMP_LINK,
					strStampLink);
			args.putInt(STAMP_NUM, numStamp);
			newFragment.setArguments(args);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment thisFragment = fm.findFragmentById(this.getId());

			FragmentTransaction ft = fm.beginTransaction();
			// The current fragment is removed and the new one is placed in frame_container. The
			// transaction is recorded on the back stack under an empty name.
			ft.remove(thisFragment);
			ft.replace(R.id.frame_container, newFragment);
			ft.addToBackStack("");
			ft.commit();
		}
	}

}
