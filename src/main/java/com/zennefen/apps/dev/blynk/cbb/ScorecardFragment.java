/*
 * Builds the member profile screen. It reads the stored user and app config, then fills in a
 * barcode of the member ID, the name, the profile photo and a set of interest checkboxes, and runs
 * an endlessly repeating background scale animation. Saving the checkboxes writes the chosen
 * interests back to the stored user, but only when three to six are ticked. Two AsyncTasks form a
 * chain: the points download fills list and then starts the levels download, whose result
 * setupList matches against list by brand code before the list view is built and sized to its
 * rows. onResume and setupList rely on mainView and vBgFrame, which onCreateView sets and the
 * fragment lifecycle runs first.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.adapter.BrandLoyaltyPointListAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.BrandLoyaltyPoint;
import com.zennefen.apps.dev.blynk.cbb.bean.MemberLevel;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.GenerateBarcode;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardFragment extends Fragment{
	private final static String TAG = ScorecardFragment.class.getName();
	/**
	 * Key in the arguments Bundle under which onCreate looks for a JSON string to turn into
	 * bmpUser.
	 */
	public static final String USER_IMG = "user image in a string";
	User user;
	AppConfig config;
	String fontType;
	TextView tvName;
	ObjectAnimator anim;
	ImageView ivCup;
	ProgressBar spinner;
	/**
	 * Starts empty and becomes user.memberId once onCreateView finds a stored user.
	 */
	String customerId = "";
	ImageView ivUser;
	/**
	 * Kept as fields so onDestroy can cancel them; the levels task is only created inside the
	 * points task's success path.
	 */
	DownloadMemberLevels downloadMemberLevels;
	DownloadMemberPoints downloadMemberPoints;
	ListView listView;
	BrandLoyaltyPointListAdapter adapter;
	/**
	 * Filled by DownloadMemberPoints, while levels is filled by DownloadMemberLevels; onCreateView
	 * replaces both with empty lists, so results gathered for an earlier view are dropped.
	 */
	ArrayList<BrandLoyaltyPoint> list;
	ArrayList<MemberLevel> levels;
	View mainView;
	View vBgFrame;
	Button transactionHistory;
	byte[] byteData;
	Bitmap bmpUser;
	private CheckBox cbHealth;
	private CheckBox cbTech;
	private CheckBox cbParent;
	private CheckBox cbFashion;
	private CheckBox cbFood;
	private CheckBox cbLifeHack;
	private CheckBox cbEntertainment;
	private CheckBox cbArt;
	private CheckBox cbGadget;
	private CheckBox cbTravel;
	private Button btnSaveDisplay;
	/**
	 * Attached to every interest checkbox; the ticked states are only read when the save button is
	 * pressed.
	 */
	private View.OnClickListener onClickCheckbox= new View.OnClickListener()
	{
		public void onClick(View v) {
			
		}
	};
	
	/**
	 * Must run after mainView is inflated and user is loaded, since it looks up the ten checkboxes
	 * in mainView and sets each one from the matching boolean on user.
	 */
	private void getAllCheckboxes()
	{
		cbHealth= (CheckBox)mainView.findViewById(R.id.cb_health);
		cbTech= (CheckBox)mainView.findViewById(R.id.cb_technology);
		cbParent= (CheckBox)mainView.findViewById(R.id.cb_parenting);
		cbFashion= (CheckBox)mainView.findViewById(R.id.cb_fashion_style);
		cbFood= (CheckBox)mainView.findViewById(R.id.cb_food_drink);
		cbLifeHack= (CheckBox)mainView.findViewById(R.id.cb_life_hacks);
		cbEntertainment=(CheckBox)mainView.findViewById(R.id.cb_entertainment);
		cbArt= (CheckBox)mainView.findViewById(R.id.cb_art_fashion);
		cbGadget = (CheckBox)mainView.findViewById(R.id.cb_gadgets);
		cbTravel = (CheckBox)mainView.findViewById(R.id.cb_travel);
		
		cbParent.setChecked(user.bParent);
		cbFood.setChecked(user.bFood);
		cbHealth.setChecked(user.bHealth);
		cbLifeHack.setChecked(user.bLifeHack);
		cbFashion.setChecked(user.bFashion);
		cbTech.setChecked(user.bTech);
		cbEntertainment.setChecked(user.bEntertainment);
		cbArt.setChecked(user.bArt);
		cbGadget.setChecked(user.bGadget);
		cbTravel.setChecked(user.bTravel);
		
		cbHealth.setOnClickListener(onClickCheckbox);
		cbTech.setOnClickListener(onClickCheckbox);
		cbParent.setOnClickListener(onClickCheckbox);
		cbFashion.setOnClickListener(onClickCheckbox);
		cbFood.setOnClickListener(onClickCheckbox);
		cbLifeHack.setOnClickListener(onClickCheckbox);
		cbEntertainment.setOnClickListener(onClickCheckbox);
		cbArt.setOnClickListener(onClickCheckbox);
		cbGadget.setOnClickListener(onClickCheckbox);
		cbTravel.setOnClickListener(onClickCheckbox);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Gson gson= new Gson();

		Bundle bun = getArguments();
		Log.e("","checking bun="+bun);
		// Without a Bundle, or without the USER_IMG entry, bmpUser stays null.
		if(bun!=null)
		{
			String strimg= bun.getString(USER_IMG);
			Log.e("","checking strimg="+strimg);
			if(strimg!=null)
			{
				bmpUser = gson.fromJson(strimg,Bitmap.class);
				Log.e("","checking bmpUser="+bmpUser);
			}
		}

		// Read once per fragment instance and before onCreateView, which needs config.appFont and
		// the colour settings.
		config = Util.getConfigFromPreference(getActivity());
	}
        
	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so changes saved by other screens, such as a new photo, show
		// up when returning from the back stack.
		user= Util.getUserFromPreference(getActivity());
        loadProfileImage();
		// vBgFrame is already set because onCreateView runs before onResume.
		vBgFrame.setBackgroundColor(Color.RED);
	}
	
	private void loadProfileImage()
	{
		String path = user.photoUrl;
        Log.e("ScorecardFragment", "path = " +path);
        Log.e("ScorecardFragment", "user.photoUrl = " + user.photoUrl);
		if(!TextUtils.isEmpty(path))
		{
            Log.e("","path = " + path);
            // contains rather than startsWith, so a scheme anywhere in the string sends it down
            // the network route.
            if(path.contains("http://") || path.contains("https://"))
            {
                final ImageView ivUser = (ImageView) mainView.findViewById(R.id.iv_user_image);
                ImageLoader ldr = new ImageLoader();
                ldr.setListener(new ImageLoader.OnDoneLoadImageListener() {
                    @Override
                    public void update(Bitmap bmp)
                    {
                    	// getRoundedRectBitmap returns null if drawing fails, which clears the
                    	// image view.
                    	Bitmap bmp2 = getRoundedRectBitmap(bmp);
                        ivUser.setImageBitmap(bmp2);
                    }
                });
                ldr.execute(path);
            }
            else
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A value of 1 decodes at full size; the thumbnail step below does the shrinking.
                opts.inSampleSize = 1;

                Bitmap bmp = BitmapFactory.decodeFile(path, opts);

                // Get the image's orientation
                int orientation = -1;

                // If the EXIF read fails, orientation stays -1, which matches no case below, so no
                // rotation is applied.
                try
                {
                    ExifInterface exif = new ExifInterface(path);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Log.e("", "orientation is " + orientation);
                }
                catch(IOException e) {
                    Log.e("", "e118=" + e.getMessage());
                }
                final ImageView ivUser = (ImageView) mainView.findViewById(R.id.iv_user_image);
                // Scales and centre-crops to 200x200; a failed decode gives a null bmp, which the
                // check below skips.
                bmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
                if(bmp!=null)
                {
                	bmp = getRoundedRectBitmap(bmp); 
                    ivUser.setImageBitmap(bmp);

                    // EXIF values 6, 3 and 8 map to 90, 180 and -90 degrees; any other value
                    // leaves the view's existing rotation as it was.
                    switch(orientation)
                    {
                        case 6://rotated 90
                            ivUser.setRotation(90);
                            break;
                        case 3://upside down
                            ivUser.setRotation(180);
                            break;
                        case 8://rotated 270
                            ivUser.setRotation(-90);
                            break;
                    }
                }

            }
		}
		else
		{
            Log.e("","path is nothing");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// read each time the view is built: the fragment outlives its view on the back stack
		user = Util.getUserFromPreference(getActivity());

		list = new ArrayList<BrandLoyaltyPoint>();
		levels = new ArrayList<MemberLevel>();
		// Inflated with no parent, so the container does not supply layout params for the root
		// view.
		mainView = inflater.inflate(R.layout.scorecard_layout,
				null);
		// Has to follow the inflate and the user read above, since it uses both mainView and user.
		getAllCheckboxes();
		
		btnSaveDisplay = (Button)mainView.findViewById(R.id.btn_save_display); 
		btnSaveDisplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each if copies a checkbox state into user and, because the assignment yields the
				// new boolean, counts it in the same step. The in-memory user therefore changes
				// even when the count is rejected and nothing is saved. For example, four ticked
				// boxes give iChecked = 4, which lies in 3..6, so the user is saved.
				int iChecked = 0;
				if(user.bHealth=cbHealth.isChecked())
					iChecked+=1;
				
				if(user.bParent=cbParent.isChecked())
					iChecked+=1;
				
				if(user.bTech=cbTech.isChecked())
					iChecked+=1;
				
				if(user.bFashion=cbFashion.isChecked())
					iChecked+=1;
				
				if(user.bEntertainment=cbEntertainment.isChecked())
					iChecked+=1;
				
				if(user.bLifeHack=cbLifeHack.isChecked())
					iChecked+=1;
				
				if(user.bFood=cbFood.isChecked())
					iChecked+=1;
				
				if(user.bArt=cbArt.isChecked())
					iChecked+=1;
				
				if(user.bGadget=cbGadget.isChecked())
					iChecked+=1;
				
				if(user.bTravel=cbTravel.isChecked())
					iChecked+=1;
				
				// Accepted range is 3 to 6 inclusive; outside it a toast is shown and the stored
				// user is left as it was.
				if(iChecked<3)
					Toast.makeText(getActivity(), "You may not select less than 3 categories", Toast.LENGTH_SHORT)
					.show();
				else if(iChecked>6)
					Toast.makeText(getActivity(), "You may not select more than 6 categories", Toast.LENGTH_SHORT)
					.show();
				else
				{
					// Stored before the fragment swap so the next screen reads the updated
					// interests.
					Util.saveUserToPreference(getActivity(), user);
					getFragmentManager().beginTransaction()
			  		.replace(R.id.frame_container, new MobileHomeTileFragment2FillByOrder(), "MOBILE HOME TILE")
			  		.addToBackStack(null)	
			  		.commit();
				}
			}
		});
		
		// With no stored user, the barcode and member ID text are left as the layout defines them.
		if (user != null) {
			ImageView ivBarcode = (ImageView) mainView
				.findViewById(R.id.iv_barcode);
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			// The barcode is drawn at the full screen width in pixels and 200 high.
			int scrWidth = size.x;
			boolean linked= true;
			
			String memberID = user.memberId;
			// An empty member ID, or the literal text "null" in any case, counts as unlinked. The
			// barcode then encodes the prompt text instead of an ID, and only in this case does
			// tapping the ID text open LinkAccountFragment.
			if(TextUtils.isEmpty(user.memberId) || user.memberId.equalsIgnoreCase("null")) {
				memberID = "Click here to link your Coffee Bean account";
				linked = false;
			}
			ivBarcode.setImageBitmap(GenerateBarcode.getBarcodeBitmap(memberID, scrWidth, 200));

			TextView tvMemberId = (TextView) mainView.findViewById(R.id.tv_member_id);
			if(!linked)
			{
				tvMemberId.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							FragmentManager manager = getFragmentManager();
							manager.beginTransaction().replace(R.id.frame_container, new LinkAccountFragment()).addToBackStack("").commit();
					}
				});
			}
			
			tvMemberId.setText("Membership ID :\n" + memberID);
		}

		vBgFrame = mainView.findViewById(R.id.bg_frame);
		// The pivot is 2000 pixels below the view's top, so the scale grows from that point rather
		// than from the view's centre.
		vBgFrame.setPivotY(2000);
		// Scales from 0 to full height over 5 seconds and back again, repeating until
		// onDestroyView cancels it.
		anim = ObjectAnimator.ofFloat(vBgFrame, "scaleY", new float[] {
				0.0f, 1.0f });
		anim.setDuration(5000);
		anim.setRepeatCount(ObjectAnimator.INFINITE);
		anim.setRepeatMode(ObjectAnimator.REVERSE);
		
		anim.start();
		
		ivCup = (ImageView) mainView.findViewById(R.id.iv_cup);
		spinner = (ProgressBar) mainView.findViewById(R.id.pbar);
		ivUser = (ImageView) mainView.findViewById(R.id.iv_user_image);
		View v= (View) mainView.findViewById(R.id.top_layout);
		v.setOnClickListener(onClickProfile);
		
		// A separate preferences file holds the local picture path under "picpath"; mode 0 is
		// MODE_PRIVATE. The bitmap set here is not rounded, and loadProfileImage in onResume may
		// then replace it.
		SharedPreferences pref = getActivity().getSharedPreferences("user image pref",0);
		String path = pref.getString("picpath", "");
		// The empty default means no picture path has been stored.
		if(!path.equalsIgnoreCase(""))
		{
			Log.e("","path = "+path);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				
				Bitmap bmp = BitmapFactory.decodeFile(path, opts);

				// Get the image's orientation
				int orientation = -1;

				try
				{
					ExifInterface exif = new ExifInterface(path);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Log.e("", "orientation is " + orientation);
				}
				catch(IOException e) {
					Log.e("", "e118=" + e.getMessage());
				}
				// Same thumbnail and EXIF rotation steps as the local-file route in
				// loadProfileImage.
				bmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
				if(bmp!=null)
				{
					ivUser.setImageBitmap(bmp);

					switch(orientation)
					{
						case 6://rotated 90
							ivUser.setRotation(90);
							break;
						case 3://upside down
							ivUser.setRotation(180);
							break;
						case 8://rotated 270
							ivUser.setRotation(-90);
							break;
					}
				}
			
		}
		else
		{
			Log.e("","path is nothing");
		}
	
		tvName = (TextView) mainView.findViewById(R.id.name);
		if (user != null) {
			tvName.setText(user.firstName + " " + user.lastName);
			// customerId keeps its empty start value when there is no user.
			customerId = user.memberId;
		}

		// config must already have been loaded in onCreate.
		fontType = Util.getFontType(config.appFont);
		Util.applyFont(getActivity(), mainView, fontType);

		if (getActivity() instanceof SlidingMenuActivity) {
			((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndSlideInMenu("My Profile");
		}

		transactionHistory = (Button) mainView.findViewById(R.id.transaction_button);
		transactionHistory.setOnClickListener(new View.OnClickListener()
		{
			 @Override  
	            public void onClick(View v)
			 {
				 FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		        	ft.replace(R.id.frame_container, new ListTransactionFragment());
		    		ft.addToBackStack(null);
					ft.commit();
			   
			 }
         
		});

        // Applied after every view has been found and set, so the whole inflated tree is reached.
        ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView,config);
        ColorChanger.changePrimaryButtonColor((ViewGroup) mainView, config);
        ColorChanger.changeAllTextColor((ViewGroup) mainView,"#000000");


		return mainView;
	}

	/**
	 * Sets the list view's height to the sum of its rows so that every row is laid out. Each row
	 * is built from the adapter, measured with no height limit and added up, plus one divider
	 * between each pair of rows. For example, three rows of 100 px with 2 px dividers give 300 +
	 * 2*2 = 304. With zero rows the divider term is negative, giving minus one divider height.
	 * Returns without change when no adapter is set.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    // The list's current width is passed with UNSPECIFIED mode, so it works only as a hint;
	    // before layout, getWidth() is 0.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++)
	    {
	        // Passes the previous row back as convertView, so an adapter that recycles views
	        // builds only one.
	        view = listAdapter.getView(i, view, listView);
	        if (i == 0)
	            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	/**
	 * For each points entry, walks levels in order. For every level of the same brand whose
	 * requirement the points meet, it overwrites the current level and takes the next level from
	 * the entry that follows in levels, whatever its brand. Later matches win: with 150 points and
	 * levels A:0, A:100, A:200, the current level is A:100 and the next is A:200.
	 */
	private void setupList() {
		for (int i = 0; i < list.size(); i++) {
			BrandLoyaltyPoint pts = list.get(i);
			for (int j = 0; j < levels.size(); j++) {
				MemberLevel lvl = levels.get(j);
				if (pts.brandCode.equalsIgnoreCase(lvl.brandCode)) {
					if (pts.points >= lvl.pointsRequirement) {
						pts.currLevelName = lvl.name;
						pts.currLevelPointReq = lvl.pointsRequirement;
						pts.currLevelIconLink = lvl.levelIconUrl;
						if (j + 1 < levels.size()) {
							MemberLevel nextLevel = levels.get(j + 1);
							pts.nextLevelName = nextLevel.name;
							pts.nextLevelPointReq = nextLevel.pointsRequirement;
							pts.nextLevelIconLink = nextLevel.levelIconUrl;
						} else {
							Log.e(TAG,
									"Member is already at max level! Do something about it!");
						}
					}
				}
			}
		}

		listView = (ListView) mainView.findViewById(R.id.lv_brand_loyalty_point);
		adapter = new BrandLoyaltyPointListAdapter(getActivity(), list);
		listView.setAdapter(adapter);

		// Sized after setAdapter, since the height is computed from the adapter's rows.
		setListViewHeightBasedOnChildren(listView);

		Util.applyFont(getActivity(), listView, fontType);
	}

	/**
	 * Runs after DownloadMemberPoints succeeds. It parses each level from the "Data" array of the
	 * JSON reply and then calls setupList whether or not the download worked, so the list is still
	 * shown with whatever points were loaded.
	 */
	private class DownloadMemberLevels extends
			AsyncTask<String, Void, CommandResponse> {
		@Override
		public void onPreExecute() {
			// 0 is View.VISIBLE.
			spinner.setVisibility(0);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			// Any exception leaves cr null, which onPostExecute treats as a failed download.
			CommandResponse cr = null;
			try {
				cr = WebserviceAssessor.getData(
						ResourceManager.getMemberLevels(config.companyId), null);
			} catch (Exception e) {
				Log.e("", "e340=" + e.getMessage());
			}

			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {

			if (cr != null && cr.success) {
				String msg = cr.message;
				try {
					// getString and getInt throw on a missing key, so one bad entry stops parsing
					// there; levels added before it are kept.
					JSONObject obj = new JSONObject(msg);
					JSONArray arr = obj.getJSONArray("Data");
					int len = arr.length();
					for (int i = 0; i < len; i++) {
						obj = arr.getJSONObject(i);
						MemberLevel lvl = new MemberLevel();
						lvl.id = obj.getString("ID");
						lvl.createdBy = obj.getString("Created by");
						lvl.dateCreated = obj.getString("Date created");
						lvl.name = obj.getString("Name");
						lvl.app = obj.getString("App");
						lvl.pointsRequirement = obj.getInt("PointsRequirement");
						lvl.brand = obj.getString("Brand");
						lvl.levelIcon = obj.getString("LevelIcon");
						lvl.levelIconUrl = obj.getString("LevelIconURL");

						lvl.id1 = obj.getString("ID1");
						lvl.createdBy1 = obj.getString("Created by1");
						lvl.dateCreated1 = obj.getString("Date created1");
						lvl.brandName = obj.getString("Brand Name");
						lvl.brandCode = obj.getString("Brand Code");
						lvl.app1 = obj.getString("App1");
						lvl.brandLogo = obj.getString("BrandLogo");
						lvl.brandLogoUrl = obj.getString("BrandLogoURL");
						lvl.brandLogoMobileWallet = obj.getString("BrandLogoMobileWallet");
						lvl.brandLogoMobileWalletUrl = obj.getString("BrandLogoMobileWalletURL");
						
						levels.add(lvl);
					}
				} catch (JSONException e) {
					Log.e("", "e353=" + e.getMessage());
				}

			}

			setupList();
			spinner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * First task of the chain: it fetches the member's points per brand for user.memberId and
	 * config.companyId, and on success starts the levels download.
	 */
	private class DownloadMemberPoints extends
			AsyncTask<String, Void, CommandResponse> {
		@Override
		public void onPreExecute() {
			spinner.setVisibility(0);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;
			try {
				// user.memberId is read on the background thread.
				cr = WebserviceAssessor.getData(
						ResourceManager.getMemberPoints(user.memberId,
								config.companyId), null);
			} catch (Exception e) {
				Log.e("", "err177=" + e.getMessage());
			}
			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			if (cr != null && cr.success) {
				try {
					Log.e(TAG, "msg=" + cr.message);
					
					JSONObject obj = new JSONObject(cr.message);
					JSONArray arr = obj.getJSONArray("Data");
					int len = arr.length();
					for (int i = 0; i < len; i++) {
						obj = arr.getJSONObject(i);
						BrandLoyaltyPoint pts = new BrandLoyaltyPoint();
						// optInt and optString give 0 or an empty string for missing keys, so
						// incomplete entries are kept instead of ending the parse as in the levels
						// task.
						pts.points = obj.optInt("Points");
						pts.brand = obj.optString("Brand");
						pts.brandCode = obj.optString("Brand Code");
						pts.brandName = obj.optString("Brand Name");
						pts.brandLogoMobileWalletUrl = obj.optString("BrandLogoMobileWalletURL");
						list.add(pts);
					}
				} catch (JSONException e) {
					Log.e("", "Error 229 = "  + e.getMessage());
				}

				// Levels are fetched only after points arrive, so setupList runs with list already
				// filled.
				if (downloadMemberLevels == null) {
					downloadMemberLevels = new DownloadMemberLevels();
				}
				downloadMemberLevels.execute(new String[] { "" });

			}

			// On failure the chain stops here: no levels download runs and setupList is not
			// called, so the list view gets no adapter.
			spinner.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Attached to the top layout; it opens ProfileFragment and adds it to the back stack.
	 */
	public View.OnClickListener onClickProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame_container, new ProfileFragment());
			ft.addToBackStack("");
			ft.commit();
		}
	};

	@Override
	public void onDestroyView() {
		// Cancelled along with the view, so the infinite animation does not keep driving a
		// detached view.
		anim.cancel();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so setupList does
		// not touch the views of a destroyed fragment.
		if (downloadMemberLevels != null) {
			downloadMemberLevels.cancel(true);
		}

		if (downloadMemberPoints != null) {
			downloadMemberPoints.cancel(true);
		}

	}

    /**
     * Draws the bitmap into a new ARGB_8888 bitmap of the same size through a rounded-rectangle
     * mask. The shape is painted first, then the source is drawn with SRC_IN, so only source
     * pixels inside the shape are kept. The corner radius is the bitmap width on both axes. A null
     * input or running out of memory returns null.
     */
    public Bitmap getRoundedRectBitmap(Bitmap bitmap)
	{
		Bitmap result = null;
			try
			{
				result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);

				// Under SRC_IN only the alpha of this colour matters, and 0xff makes it fully
				// opaque.
				int color = 0xff424242;
				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				RectF rectF = new RectF(rect);
				int roundPx = bitmap.getWidth();
				paint.setAntiAlias(true);
				// Clears to fully transparent, so pixels outside the shape stay see-through.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(color);
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, rect, rect, paint);
			}
			catch(NullPointerException | OutOfMemoryError e) {
			}
		return result;
	}
	
	
}
