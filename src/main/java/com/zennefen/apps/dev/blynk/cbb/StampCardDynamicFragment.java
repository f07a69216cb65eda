/*
 * Shows a stamp card grid from fragment arguments: background, hole and stamp image URLs plus max
 * and current stamp counts. A background value of "CBB_STAMP_OWN" switches to bundled pink-card
 * drawables, and the count is fetched from a web service for the stored member and drawn as 12
 * slots. Otherwise the arguments are validated and three ImageLoader tasks run. The hole and stamp
 * listeners each check the other's bitmap, so the grid is built by whichever finishes second.
 * Missing or invalid arguments show a toast and go back.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.adapter.StampCardAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.Stamp;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;

import org.json.JSONObject;

public class StampCardDynamicFragment extends Fragment {
	private final static String TAG = StampCardDynamicFragment.class.getName();
	
	GridView gvStamps;
	ImageView ivBackground;

	TextView tvCountStamp;
	StampCardAdapter adapter;
	ArrayList<Stamp> stamps;
	View mainView;
	View pbar;

	String strStampUrl, strBgUrl, strHoleUrl;
	/**
	 * Shared by every Stamp item in the grid; both must be set before a grid is built.
	 */
	Bitmap bmpStamp, bmpHole;
	/**
	 * Default to -1 when absent, which the sanity check rejects; zero is accepted.
	 */
	int iMaxStamps, iCurrStamps;
	/**
	 * Argument bundle keys read in onCreateView.
	 */
	public static final String STAMP_URL = "stamp url";
	public static final String BACKGROUND_URL = "bg url";
	public static final String HOLE_URL = "hole url";
	public static final String MAX_STAMPS = "max stamps";
	public static final String CURR_STAMPS = "curr stamps";
	
	/**
	 * True only when the background argument equals "CBB_STAMP_OWN", ignoring case.
	 */
	boolean isCbbCustom=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates before arguments are read, so the counter first shows "X  0" from the field
		// default.
		getAllViewhandlers(inflater, container);
		// customize the action bar
		if (getActivity() instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) getActivity()).customizedActionBarTitleAndBack("MY PINK CARD", "Back");
		}
		Bundle bundle = getArguments();
		if (bundle == null) {
			// Returns no view after the error toast and back navigation.
			popErrorAndExit();
			return null;
		} else {
			strBgUrl = bundle.getString(BACKGROUND_URL, null);
			strHoleUrl = bundle.getString(HOLE_URL, null);
			strStampUrl = bundle.getString(STAMP_URL, null);
			iMaxStamps = bundle.getInt(MAX_STAMPS, -1);
			iCurrStamps = bundle.getInt(CURR_STAMPS, -1);
			
			// Calling equalsIgnoreCase on the literal is null-safe, so a missing background URL
			// simply gives false.
			if("CBB_STAMP_OWN".equalsIgnoreCase(strBgUrl)){
				isCbbCustom=true;
			}
			if(isCbbCustom){
				displayCBBStampCard();
			}else{
			// sanity check
			if (TextUtils.isEmpty(strBgUrl) || TextUtils.isEmpty(strHoleUrl) || TextUtils.isEmpty(strStampUrl) || iMaxStamps < 0 || iCurrStamps < 0) {
				popErrorAndExit();
				return null;
			}
			// Overwrites the placeholder count set during inflation.
			tvCountStamp.setText("X  " + iCurrStamps);
			ImageLoader ldrHole = new ImageLoader();
			ldrHole.setListener(new ImageLoader.OnDoneLoadImageListener() {

				@Override
				public void update(Bitmap bmp) {
					 // The hole bitmap is decoded from the bundled cbb_empty_200 drawable; the
					 // loaded bmp is not used.
					 bmpHole=BitmapFactory.decodeResource(getResources(), R.drawable.cbb_empty_200);
					if (bmpStamp != null) {
						Log.e(TAG, "display card1");
						displayStampCard();
					}
				}
			});
			ldrHole.execute(strHoleUrl);

			ImageLoader ldrStamp = new ImageLoader();
			ldrStamp.setListener(new ImageLoader.OnDoneLoadImageListener() {

				@Override
				public void update(Bitmap bmp) {
					bmpStamp = bmp;
					if (bmpHole != null) {
						Log.e(TAG, "display card2");
						displayStampCard();
					}
				}
			});
			ldrStamp.execute(strStampUrl);

			ImageLoader ldrBg = new ImageLoader();
			ldrBg.setListener(new ImageLoader.OnDoneLoadImageListener() {

				@Override
				public void update(Bitmap bmp) {
					// The progress bar is hidden only once the background image arrives.
					ivBackground.setImageBitmap(bmp);
					pbar.setVisibility(View.GONE);
				}
			});
			ldrBg.execute(strBgUrl);
		}

		}
		return mainView;
	}

	/**
	 * Inflates the layout and looks up the views. The grid is disabled so stamps cannot be tapped,
	 * and the close icon triggers the activity's back handling.
	 */
	private void getAllViewhandlers(LayoutInflater inflater, ViewGroup container) {
		mainView = inflater.inflate(R.layout.stamp_card_dynamic_layout, container, false);
		tvCountStamp = (TextView) mainView.findViewById(R.id.tv_cnt_stamp);

		tvCountStamp.setText("X  " + iCurrStamps);
		pbar = mainView.findViewById(R.id.pbar);
		gvStamps = (GridView) mainView.findViewById(R.id.gv_stamps);
		gvStamps.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gvStamps.setEnabled(false);
		ivBackground = (ImageView) mainView.findViewById(R.id.iv_background);
		View ivClose = mainView.findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * Shown when the fetched count reaches 12; the OK button only dismisses it.
	 */
	private void displayFullStampMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Congratulations!");
		builder.setMessage("Your stamp card is full!\nGo redeem your free drink now!");
		builder.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows "Invalid Stamp Card!" and goes back through the activity's back handling.
	 */
	private void popErrorAndExit() {
		Toast.makeText(getActivity(), "Invalid Stamp Card!", Toast.LENGTH_SHORT).show();
		getActivity().onBackPressed();
	}
	
	private void displayCBBStampCard() {
		ivBackground.setImageResource(R.drawable.pinkcard_bg);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inScaled false keeps the bitmaps at the resource's pixel size instead of scaling for
		// screen density.
		opts.inScaled = false;
		bmpHole = BitmapFactory.decodeResource(getResources(), R.drawable.cbb_empty_200, opts);
		bmpStamp = BitmapFactory.decodeResource(getResources(), R.drawable.cbb_filled_200, opts);
		// The task field guards against starting a second count download while one is running.
		if (task == null) {
			task = new DownloadNumOfStamps();
			task.execute(Util.getUserFromPreference(getActivity()).memberId);
		}	
	}

	/**
	 * Builds iMaxStamps items, marking the first iCurrStamps as stamped; e.g. max 10 and current 3
	 * stamp items 0 to 2 and leave 7 holes.
	 */
	private void displayStampCard() {
		stamps = new ArrayList<Stamp>();
		for (int i = 0; i < iMaxStamps; i++) {
			Stamp s = new Stamp();
			s.bmpHole = bmpHole;
			s.bmpStamp = bmpStamp;

			if (iCurrStamps > i) {
				s.isStamped = true;
			}

			stamps.add(s);
		}

		adapter = new StampCardAdapter(getActivity(), 0, stamps);
		gvStamps.setAdapter(adapter);
	}
	
	/**
	 * Non-null while a count download is running; cleared in onPostExecute.
	 */
	DownloadNumOfStamps task = null;
	/**
	 * Always draws 12 slots; e.g. count 5 stamps slots 0 to 4. Any count of 12 or more fills all
	 * 12 and shows the full-card dialog.
	 */
	private void displayStampCount(int count) {
		pbar.setVisibility(View.VISIBLE);
		
		
		if (count>=12) { // full stamp
			displayFullStampMessage();
		}
		
		tvCountStamp.setText("X  " + count);

		stamps = new ArrayList<Stamp>();
		for (int i = 0; i < 12; i++) {
			Stamp s = new Stamp();
			s.bmpHole = bmpHole;
			s.bmpStamp = bmpStamp;

			if (count> i) {
				s.isStamped = true;
			}else{
				s.isStamped=false;
			}

			stamps.add(s);
		}

		adapter = new StampCardAdapter(getActivity(), 0, stamps);
		gvStamps.setAdapter(adapter);
		pbar.setVisibility(View.GONE);
	}
	
	/**
	 * Requests the stamp count for a member id from the URL built by
	 * ResourceManager.getStampCount. onPostExecute parses the response message as JSON and reads
	 * the integer "Data".
	 */
	class DownloadNumOfStamps extends AsyncTask<String, Void, CommandResponse> {

		@Override
		public void onPreExecute() {
			pbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;

			try {
				cr = WebserviceAssessor.getData(ResourceManager.getStampCount(params[0]), null);
			} catch (Exception e) {
				Log.e(TAG, "e224=" + e.getMessage());
			}
			// Null when the request throws, which onPostExecute skips.
			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null) {
				if (cr.success) {
					try {
						JSONObject jobj = new JSONObject(cr.message);
						int num = jobj.getInt("Data");
						displayStampCount(num);
					} catch (Exception e) {
						Log.e(TAG, "e231=" + e.getMessage());
					}
				}
			}
			// Runs whether or not the count was shown, so a failed request or parse leaves the
			// grid as it was but still hides the progress bar and frees the task slot.
			pbar.setVisibility(View.GONE);
			task = null;
		}

	}
}
