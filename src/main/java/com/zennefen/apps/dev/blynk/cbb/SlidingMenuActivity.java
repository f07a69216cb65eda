/*
 * Runs the app's main screen: one fragment container (frame_container), a navigation menu that
 * slides in by animating menuView's X position, and a custom action bar that is rebuilt for each
 * screen. onCreate reads AppConfig from preferences, builds the three-group menu model (header
 * plus child) in setDrawerHeaderListItem and attaches it to an adapter. It then shows the first
 * fragment through displayView and either handles the launching intent's "type" and "target"
 * extras or starts the location check, geofencing and the BLE service. Menu taps go from
 * ViewChildMenuClickListener to displayView, which maps a group position and item id to a fragment
 * and commits it onto the back stack. Fragments call the public customizedActionBar* methods to
 * swap the action bar, and the SearchProduct task fills an overlay list (searchContainer) with
 * matching products. The static ctx and fragManager let static methods open fragments without an
 * instance.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.adapter.NavDrawerExpendableAdapter;
import com.zennefen.apps.dev.blynk.cbb.adapter.SearchProductAdapter;
import com.zennefen.apps.dev.blynk.cbb.beacon.MyBLEService;
import com.zennefen.apps.dev.blynk.cbb.bean.AdditionalMenu;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.geofence2.GeofenceHandler2;
import com.zennefen.apps.dev.blynk.cbb.slidingmenu.NavDrawerItem;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.Flag.Theme;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuActivity extends FragmentActivity {
	/**
	 * Set to the activity in onCreate and reset to null in onDestroy, so it is null before the
	 * first create and after destruction.
	 */
	public static Context ctx;

	ExpandableListView customMenuList = null;
	/**
	 * False at declaration but set to true in onCreate before any branch reads it. With the value
	 * true, the animated menu is used and the DrawerLayout stays locked closed.
	 */
	public boolean isUsingCustomMenu = false;
	/**
	 * Changed only by openCustomDrawer and closeCustomDrawer, and only once their animators exist;
	 * onPause and onBackPressed read it to decide whether to close the menu.
	 */
	public boolean isOpenedMenu = false;

	/**
	 * displayView compares each entry's menuItemCaption, ignoring case, with the title of the
	 * tapped menu item. A match opens PromotionFragment with that entry's promo serialised to
	 * JSON.
	 */
	public ArrayList<AdditionalMenu> additionalMenues = new ArrayList<AdditionalMenu>(); //must be filled from having additional feature menu items defined in check in point.

	private static String TAG = SlidingMenuActivity.class
			.getCanonicalName();
	/* Loading Dialog */
	private BlynkProgressDialog progressDialog;

	// nav drawer title
	protected CharSequence mDrawerTitle;

	// used to store app title
	protected CharSequence mTitle;

	// slide menu items
	protected String[] navMenuTitles;
	protected TypedArray navMenuIcons;
	protected String[] navHeaderTitles;
	/**
	 * Holds only the screen-size bits of screenLayout; generateSearchResult switches on it.
	 */
	protected int actualScreen;
	protected ExpandableListView menuList;
	protected NavDrawerExpendableAdapter adapter;
	private int numTotalOrder; //total number of order
	private Menu menu; //hamburger menu
	private MenuItem scanMenu; //scan menu
	private MenuItem closeMenu; //close menu, when sliding menu still opened
	private SearchView searchView; //search menu
	private LayoutInflater inflator;
	private AppConfig config;
	/* Slide menu result */
	public List<NavDrawerItem> header;
	/**
	 * Maps each group item in header to its visible child items. It is cleared and refilled in
	 * place on sign-out and in updateLeftDrawer, so it shares identity with the adapter built from
	 * it.
	 */
	public HashMap<NavDrawerItem, List<NavDrawerItem>> child;

	/* View */
	private ListView listView;
	private TextView errorText, totalMerchandise;
	private FrameLayout frameContainer, searchContainer;
	public DrawerLayout mDrawerLayout;
	public RelativeLayout mDrawerList;
	private String companyId;
	
	private RelativeLayout signInContainer;
	private RelativeLayout fragmentAction;
	private View activityAction;
	private int choosenTheme;
	private ImageView slidingIcon, searchIcon;
	private EditText searchText;
	private RelativeLayout searchBox;
	private Button clearButton;
	private TextView cancelText;
	private TextView username;

	private ImageView companyLogo;
	private ActionBar actionBar;
	
	private TextView signInText, clueSignIn;
	/**
	 * Assigned in each onCreate and used by the static gotoReceivedOfferPage and
	 * showActionFragment, and by the beacon pop-up button, so it refers to the most recently
	 * created instance.
	 */
	private static FragmentManager fragManager;
	View menuView, mainView;
	/**
	 * Built in onWindowFocusChanged from the measured display and menu widths; they stay null
	 * until the window first gains focus, and open/closeCustomDrawer do nothing while they are
	 * null.
	 */
	ObjectAnimator drawerOpen, drawerClose, viewHide, viewShow;

	/**
	 * duration is the base animation length in milliseconds: the menu slides in and out in 300,
	 * the main view hides in 450 and returns in 200.
	 */
	int numStart = 0, numEnd = 0, duration = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;

		// Created once here; SearchProduct shows it before a search and dismisses it when the
		// search finishes. Cancelling it has no effect beyond closing the dialog.
		progressDialog = BlynkProgressDialog.getDialog(this,
				"title", "message", true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
		// Config is read first because the theme, fonts, colours, sign-in labels and menu contents
		// below all depend on it.
		config = Util.getConfigFromPreference(this);
		choosenTheme = config.theme;
		Util.setDynamicTheme(choosenTheme, this);

		setContentView(R.layout.sliding_menu);
		Util.changeButtonColor(this, findViewById(R.id.info_container), config.buttonTheme);
		ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
		userIcon.setColorFilter(getResources().getColor(R.color.light_grey),
				Mode.SRC_ATOP);
		
		signInText = (TextView) findViewById(R.id.sign_in);
		clueSignIn = (TextView)findViewById(R.id.clue_sign_in);
		
		// With sign-in disabled, the container is relabelled "Options" and the hint below it is
		// hidden.
		if (config.signInEnabled){
			signInText.setText("Sign In");
		}else{
			signInText.setText("Options");
			clueSignIn.setVisibility(View.GONE);
		}
		
		// Masking keeps only the size class, for example SCREENLAYOUT_SIZE_NORMAL, and drops the
		// other layout flags.
		actualScreen = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		mTitle = mDrawerTitle = getTitle();

		header = new ArrayList<NavDrawerItem>();
		child = new HashMap<NavDrawerItem, List<NavDrawerItem>>();

		// load slide menu items
		navHeaderTitles = getResources().getStringArray(
				R.array.nav_header_items);
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		// Populating NavDrawerExpendableListItem
		setDrawerHeaderListItem(header, child);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, mDrawerLayout, fontType);

		menuList = (ExpandableListView) findViewById(R.id.list_slidermenu);
		// Returning true consumes group taps so groups cannot be collapsed.
		menuList.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				return true;
			}
		});

		menuList.setGroupIndicator(null);

		mDrawerList = (RelativeLayout) findViewById(R.id.menu_slider);
		
		menuView = (View)findViewById(R.id.menu_fragment);
		signInContainer = (RelativeLayout)menuView.findViewById(R.id.sign_in_container);
		// Tapping the sign-in area opens the login screen (group 2, id 5) only when no user is
		// stored and sign-in is enabled; otherwise the tap does nothing.
		signInContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				User user = Util.getUserFromPreference(SlidingMenuActivity.this);
				//only when no user is signed in and sign in is enabled
				if (user == null && config.signInEnabled) {
					displayView(2,
							0, 5, menuList);
				}
			}
		});
		
		
		//custom menu
		isUsingCustomMenu = true;
		// Parks the menu far off-screen until onWindowFocusChanged can measure the display and
		// place it at the right edge.
		menuView.setX(9999);
		customMenuList = (ExpandableListView) menuView.findViewById(R.id.list_slidermenu);
		customMenuList.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				return true;
			}
		});

		customMenuList.setGroupIndicator(null);
		
		mainView = (View) findViewById(R.id.frame_container);
		
		

		if(isUsingCustomMenu){
			// Locks the standard drawer closed so an edge swipe cannot open it while the animated
			// menu is in use.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		
		// recycling typed.Array
		navMenuIcons.recycle();

		adapter = new NavDrawerExpendableAdapter(
				getApplicationContext(), header, child);
		adapter.notifyDataSetChanged();

		if (isUsingCustomMenu){
			customMenuList.setAdapter(adapter);
			
			// Every group is expanded once. Because the group click listeners return true, groups
			// stay expanded and all items remain visible.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				customMenuList.expandGroup(i);
			}
			
			// setting the nav drawer list item selected right now
			customMenuList.setOnChildClickListener(new ViewChildMenuClickListener());

			// setting for onclick group in header
			customMenuList.setOnGroupClickListener(new ViewGroupMenuClickListener());
			customMenuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		else{
			menuList.setAdapter(adapter);
			
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				menuList.expandGroup(i);
			}

			// setting the nav drawer list item selected right now
			menuList.setOnChildClickListener(new ViewChildMenuClickListener());

			// setting for onclick group in header
			menuList.setOnGroupClickListener(new ViewGroupMenuClickListener());

			menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// The action bar shows only the custom view inflated by the customizedActionBar* methods;
		// the home button is disabled, so the sliding icon in that view toggles the menu.
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		// Every customizedActionBar* method inflates through this field, so it must be assigned
		// before the first of them runs on the next line.
		inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		customizedActionBar();

		// On a fresh start the first screen is chosen here; after recreation the fragment manager
		// restores the previous fragments instead.
		if (savedInstanceState == null) {

			// With forced sign-in, a stored user goes to the home tiles (group 3, id 13) and
			// anyone else to the login screen (group 2, id 5). Without forced sign-in, the home
			// tiles always open first.
			if (config.forceSignIn) {
				User user = Util.getUserFromPreference(this);
				if (user != null) {
					displayView(3, Flag.MOBILE_HOME_TILE_FRAGMENT, 13, menuList);
				} else {
					displayView(2, Flag.MOBILE_HOME_TILE_FRAGMENT, 5, menuList);
				}
			} else {
				displayView(3,
						Flag.MOBILE_HOME_TILE_FRAGMENT,
						13, menuList);
			}

		}
		// The search overlay starts invisible; search results, errors, cancel and back all toggle
		// it.
		frameContainer = (FrameLayout) findViewById(R.id.frame_container);
		searchContainer = (FrameLayout) findViewById(R.id.search_result_container);
		searchContainer.setVisibility(View.INVISIBLE);
		
		listView = (ListView) findViewById(R.id.list_layout);
		errorText = (TextView) findViewById(R.id.error);
		companyId = config.companyId;
		// A stored user's first name replaces the sign-in area in the menu header.
		User user = Util.getUserFromPreference(this);
		username = (TextView) menuView.findViewById(R.id.username);
		if (user != null) {
			username.setText(user.firstName);
			username.setVisibility(View.VISIBLE);
			getSignInContainer().setVisibility(View.GONE);
		} else {
			username.setVisibility(View.GONE);	
		}

		View userInfo = (View)findViewById(R.id.user_info);
		// Consumes taps on the user info block so they do nothing.
		userInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//default behavior is disable onclick event				
			}
		});
		

		
		fragManager = getSupportFragmentManager();
		boolean shouldStartGFBeacon = false;
		Intent intent = getIntent();
		if (intent != null) {

            // Notification-style launches carry "type" and "target". For a recognised type,
            // geofence and beacon start-up below is skipped for this launch.
            String type = intent.getStringExtra("type");
            String target = intent.getStringExtra("target");
            //must be either redirect, ShowPopUp-Geofence, ShowPopUp-Beacon

            if (type!= null && type.equals("Redirect")){
                //target: ShoppingCart
                if (target != null && target.equals("ShoppingCart")){
                    fragManager.beginTransaction().replace(
                            R.id.frame_container, new VerticalShoppingCartFragment()
                    ).addToBackStack("").commit();
                }
            }else if (target != null && type.equals("ShowPopUp-Geofence")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Pop Up Geofence");
                builder.setMessage(target);
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                builder.show();
            }else if (target != null && type.equals("ShowPopUp-Beacon")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Pop Up Beacon");
                builder.setMessage(target);
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        fragManager.beginTransaction().replace(
                                R.id.frame_container, new VerticalShoppingCartFragment()
                        ).addToBackStack("").commit();

                    }
                });
                builder.show();
            }else{
                // Any other type, including none, starts geofencing and the beacon service.
                shouldStartGFBeacon = true;
            }

        }else{
            // Without an intent, geofencing and the beacon service start as well.
            shouldStartGFBeacon = true;
        }

		// get Location Manager object from System Service LOCATION_SERVICE

        if ( shouldStartGFBeacon){

            // When both the network and GPS providers are off, the user is sent towards location
            // settings and no GeofenceHandler2 is created. The BLE service below is started either
            // way.
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            //check whether network provider or gps are enabled or not
            if ((!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    && (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Location not enabled")
                        .setMessage("Please enable your Location in settings.");

                alert.setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Toast.makeText(SlidingMenuActivity.this,
                                        "Please enable your Location",
                                        Toast.LENGTH_LONG).show();
                                Intent i = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                alert.show();
            }else{
                // Only the constructor call is made here; the reference is not kept.
                GeofenceHandler2 geoHandler = new GeofenceHandler2(this);

            }

            // The service receives the company id under the key "company id", with a space.
            Intent i = new Intent(this, MyBLEService.class);
            i.putExtra("company id", config.companyId);
            startService(i);
        }
	}

	/**
	 * Builds a checkout notice whose only button, Close, cancels the dialog.
	 */
	private void showAlertDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("No Checkout Items");
		ad.setMessage(R.string.checkout_alert);
		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Closes the animated menu when the activity is paused, so it is not left open in the
	 * background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(isUsingCustomMenu && isOpenedMenu){
			closeCustomDrawer();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static context so it is null after the activity is destroyed.
		ctx = null;
	}

	public void customizedActionBarHide() {
		actionBar.hide();
	}

	/**
	 * Builds the default action bar: sliding icon, search icon, and either the company logo or a
	 * "Menu" title. It also wires the search mode, where the icons give way to a search box and a
	 * cancel label and cancel restores them.
	 */
	public void customizedActionBar() {

		final Theme theme = Theme.getTheme(config.theme);
		View view = inflator.inflate(R.layout.sliding_action_menu, null);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, view, fontType);
		
		fragmentAction = (RelativeLayout) view
				.findViewById(R.id.fragment_action);
		activityAction = (View) view.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.GONE);
		activityAction.setVisibility(View.VISIBLE);
		activityAction.findViewById(R.id.company_logo).setVisibility(
				View.VISIBLE);
		slidingIcon = (ImageView) view.findViewById(R.id.sliding_icon);
		searchIcon = (ImageView) view.findViewById(R.id.search_icon);
		final TextView titleText = (TextView) view.findViewById(R.id.title_text);
		companyLogo = (ImageView) view.findViewById(R.id.company_logo);
		cancelText = (TextView) view.findViewById(R.id.cancel_text);
		searchText = (EditText) view.findViewById(R.id.search_text);
		searchBox = (RelativeLayout) view.findViewById(R.id.search_box);
		clearButton = (Button) view.findViewById(R.id.clear_text);
		
		// A non-empty logo URL shows the logo and hides the title. An empty one shows the title
		// "Menu". A null URL leaves both views at their layout defaults.
		final String url = config.windowTitleLogoImage;
		
		// change the image url with the url of the photo
		if (url != null) {

			Log.e(TAG, "URL NOT NULL");

			if (!url.isEmpty()) {

				Log.e(TAG, "URL NOT EMPTY");				
				
				Cache.get().getImageLoader(this)
						.displayImage(companyLogo, url, R.drawable.empty, 70);
				companyLogo.setVisibility(View.VISIBLE);
				titleText.setVisibility(View.GONE);
			}
			else{
				
				titleText.setVisibility(View.VISIBLE);
				titleText.setText("Menu");
			}
		}
		
		Util.changeImageColor(searchIcon, theme, this);
		Util.changeImageColor(slidingIcon, theme, this);
		Util.changeTextColorActionBar(cancelText, theme, this);
		Util.changeTitleTextColorActionBar(titleText, theme, this);
		// Toggles the animated menu, or the DrawerLayout when the animated menu is off. Only the
		// DrawerLayout path also hides the search overlay.
		slidingIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(isUsingCustomMenu){
					if (isOpenedMenu){
						closeCustomDrawer();
					}
					else{
						openCustomDrawer();
					}
				}
				else{
					if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
						mDrawerLayout.closeDrawer(mDrawerList);
					} else {
						mDrawerLayout.openDrawer(mDrawerList);
					}

					searchContainer.setVisibility(View.GONE);
				}
				
			}
		});

		// Enters search mode by showing the search box and cancel label and hiding the icons,
		// title and logo; under the WHITE theme the bar background turns light grey.
		searchIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchBox.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.VISIBLE);
				slidingIcon.setVisibility(View.GONE);
				searchIcon.setVisibility(View.GONE);
				titleText.setVisibility(View.GONE);
				companyLogo.setVisibility(View.GONE);
				if (theme == Theme.WHITE){
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E8E8EE")));
				}
			}
		});

		// Only the keyboard's search action starts a search, with the raw text and the stored
		// companyId. Other actions return false so the default editor handling still runs.
		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			         String query = searchText.getText().toString();
			         Log.e(TAG, "QUERY= "+query);
			         new SearchProduct().execute(query,companyId);
			         handled = true;
			     }
				return handled;
			}
		});
		
		// Leaves search mode. Unlike the first setup, a null logo URL here also shows the "Menu"
		// title and hides the logo.
		cancelText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slidingIcon.setVisibility(View.VISIBLE);
				searchIcon.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.GONE);
				searchBox.setVisibility(View.GONE);
				
				if (url != null) {

					if (!url.isEmpty()) {

						Log.e(TAG, "URL NOT EMPTY");				
						
						Cache.get().getImageLoader(SlidingMenuActivity.this)
								.displayImage(companyLogo, url, R.drawable.empty, 70);
						companyLogo.setVisibility(View.VISIBLE);
						titleText.setVisibility(View.GONE);
					}
					else{
						Log.e(TAG, "TItle visible logo gone");
						titleText.setText("Menu");
						titleText.setVisibility(View.VISIBLE);
						companyLogo.setVisibility(View.GONE);
					}
				}
				else{
					Log.e(TAG, "TItle visible logo gone");
					titleText.setText("Menu");
					titleText.setVisibility(View.VISIBLE);
					companyLogo.setVisibility(View.GONE);
				}
				
				// Undoes the 0.5 alpha that generateErrorResult puts on the main container.
				frameContainer.setAlpha(1);
				searchContainer.setVisibility(View.GONE);
				// Restores the white background that the search icon replaced with grey.
				if (theme == Theme.WHITE){
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
				}
			}
		});
		
		// Only clears the query text; it does not hide any results already shown.
		clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
		
		// custom colouring

		// change colouring of boxes background
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view, config);

		// change colouring of text colours and pattern colours
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup) view, config);

		ColorChanger.changeActionBarIconFilter(searchIcon.getDrawable(), config);

		ColorChanger
				.changeActionBarIconFilter(slidingIcon.getDrawable(), config);

		// The cross drawable is tinted by config and then used as the clear button's background.
		Drawable draw = getResources().getDrawable(R.drawable.cross2);
		ColorChanger.changeActionBarIconFilter(
				draw, config);
		clearButton.setBackground(draw);
		
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
		}

		actionBar.setCustomView(view);
		actionBar.show();
	}

	/**
	 * Shows a screen title with a back label that pops the fragment back stack; the back label is
	 * shortened when the title and label together are long.
	 */
	public void customizedActionBarTitleAndBack(String strTitle, String strBack) {
		
		Theme theme = Theme.getTheme(config.theme);
		View view = inflator.inflate(R.layout.sliding_action_menu, null);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, view, fontType);
		
		final TextView titleText = (TextView) view.findViewById(R.id.title);
		ImageView shoppingCart = (ImageView) view
				.findViewById(R.id.custom_icon);
		final ImageView backIcon = (ImageView) view
				.findViewById(R.id.back_icon);
		final TextView backText = (TextView) view
				.findViewById(R.id.back_text);
		final LinearLayout backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		fragmentAction = (RelativeLayout) view
				.findViewById(R.id.fragment_action);
		activityAction = (View) view.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.VISIBLE);
		activityAction.setVisibility(View.GONE);
		// The label rules use the combined length. With "Categories" (10) and a 21-character title
		// the total is 31, which is 25 or more, so the label becomes "Back". A total of 33 or more
		// drops the label entirely.
		int backLen = strBack.length();
		int titleLen = strTitle.length();
		int total = backLen + titleLen;
		
		if (total > 32){
			strBack = "";
		}else if (total >= 25){
			strBack = "Back";
		}
		
		// The Compact style applies tighter limits that override the rules above, because it runs
		// after them on the same total. Over 20 gives an empty label, 7 to 20 gives "Back", and
		// under 7 keeps the original.
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
			if (total > 20){
				strBack = "";
			}else if (total >=7){
				strBack = "Back";
			}
		}
		
		// For the single company id compared here the label is "Back" whatever the lengths.
		if (config.companyId.equalsIgnoreCase("21b2adbe-0964-4f56-b6f7-f2ba5ff9caa6")){
			strBack = "Back";
		}
		
		backText.setText(strBack);
		titleText.setText(strTitle);

		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getSupportFragmentManager().popBackStack();

			}
		});

		shoppingCart.setImageResource(R.drawable.shop_cart_icon_action_bar);
		// cart icon is hidden on this action bar
		shoppingCart.setVisibility(View.INVISIBLE);

		// The back icon is coloured with the BLUE theme whatever theme is configured; the other
		// views use the configured theme.
		Util.changeImageColor(backIcon, Theme.BLUE, this);
		Util.changeImageColor(shoppingCart, theme, this);
		Util.changeTextColorActionBar(backText, theme, this);
		Util.changeTitleTextColorActionBar(titleText, theme, this);
		// custom colouring
		// change colouring of boxes background
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view, config);

		// change colouring of text colours and pattern colours
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup) view, config);

		ColorChanger.changeActionBarIconFilter(shoppingCart.getDrawable(),
				config);
		
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
		}

		actionBar.setCustomView(view);
		// A background colour is applied only when windowsTitleBgColor is set and is neither the
		// literal text "null" nor empty; otherwise the bar keeps its current background.
		if (config.windowsTitleBgColor != null && !config.windowsTitleBgColor.equalsIgnoreCase("null") && !config.windowsTitleBgColor.equalsIgnoreCase("")){
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorChanger.getRGB(config.windowsTitleBgColor)));
		}
		actionBar.show();
	}

    /**
     * Shorthand with no company logo and no new-offers counter.
     */
    public void customizedActionBarTitleAndSlideInMenu(String title) {
        customizedActionBarTitleAndSlideInMenu(title, false, false);

    }
	
	/**
	 * Shows a title beside the sliding icon, with the search icon hidden. Passing false for the
	 * logo makes it INVISIBLE rather than GONE, so it still takes up space.
	 */
	public void customizedActionBarTitleAndSlideInMenu(String title,boolean showCompanyLogo,boolean showNewOffers) {

		Theme theme = Theme.getTheme( config.theme );
		View view = inflator.inflate(R.layout.sliding_action_menu2, null);
		String fontType = Util.getFontType( config.appFont );
		Util.applyFont( this, view, fontType );

		fragmentAction = (RelativeLayout) view.findViewById(R.id.fragment_action);
		activityAction = (View) view.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.GONE);
		activityAction.setVisibility(View.VISIBLE);
		
		if(showCompanyLogo) activityAction.findViewById(R.id.company_logo).setVisibility(View.VISIBLE);
		else activityAction.findViewById(R.id.company_logo).setVisibility(View.INVISIBLE);
		
		slidingIcon = (ImageView) view.findViewById(R.id.sliding_icon);
		searchIcon = (ImageView) view.findViewById(R.id.search_icon);
		searchIcon.setVisibility(View.GONE);
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);

		Util.changeImageColor(slidingIcon, theme, this);
		Util.changeTitleTextColorActionBar(titleText, theme, this);
		slidingIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isUsingCustomMenu) {
					if (isOpenedMenu) {
						closeCustomDrawer();
					} else {
						openCustomDrawer();
					}
				} else {
					if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
						mDrawerLayout.closeDrawer(mDrawerList);
					} else {
						mDrawerLayout.openDrawer(mDrawerList);
					}
				}

			}
		});

	View leftLayout = (View) view.findViewById(R.id.left_layout);
	// When enabled, the left area opens the promotion list and shows a counter of offers never
	// viewed. Otherwise the area is removed.
	if (showNewOffers) {
		leftLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				ft.replace(R.id.frame_container, new PromotionListFragment()).addToBackStack("").commit();
			}
		});
		TextView tvLeft = (TextView) leftLayout.findViewById(R.id.tv_left);
		User u = Util.getUserFromPreference(this);
		if (u != null) {
			PromoDatabaseHandler h = new PromoDatabaseHandler(this);
			// The cursor is closed after counting; the database is never closed in this method.
			SQLiteDatabase db = h.getWritableDatabase();
			String query = "SELECT * FROM " + PromoDatabaseHandler.getDBTableName(this);
			try {
				Cursor cursor = db.rawQuery(query, null);
				// Counts rows whose last_viewed_date is null or empty. For example, three stored
				// promos with two unviewed show "2"; a count of zero hides the counter.
				int cnt = 0;
				while (cursor.moveToNext()) {
					String strLastView = cursor.getString(cursor.getColumnIndex("last_viewed_date"));
					if (TextUtils.isEmpty(strLastView)) {
						cnt++;
					}
				}
				cursor.close();
				if (cnt > 0) {
					tvLeft.setText(""+cnt);
					tvLeft.setVisibility(View.VISIBLE);
				} else {
					tvLeft.setVisibility(View.GONE);
				}
				
			} catch (Exception ex) {
				Log.e("", "error868 counting new offers="+ex.getMessage());
				tvLeft.setVisibility(View.GONE);
			}
		} else {
			tvLeft.setVisibility(View.GONE);
		}
		
	} else {
		leftLayout.setVisibility(View.GONE);
	}
	// custom colouring

		// change colouring of boxes background
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup)view,config);

		// change colouring of text colours and pattern colours
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup)view,config);

		ColorChanger.changeActionBarIconFilter(slidingIcon.getDrawable(),
				config);

		actionBar.setCustomView(view);
		if (config.windowsTitleBgColor != null && !config.windowsTitleBgColor.equalsIgnoreCase("null") && !config.windowsTitleBgColor.equalsIgnoreCase("")){
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorChanger.getRGB(config.windowsTitleBgColor)));
		}
		actionBar.show();
	}

	/**
	 * Variant for the store directory: black bar background and white title, with the sliding icon
	 * darkened by a MULTIPLY filter and the search icon hidden.
	 */
	public void customizedActionBarTitleDirectory(String title) {

		View view = inflator.inflate(R.layout.sliding_action_menu, null);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, view, fontType);
		View root = view.findViewById(R.id.action_bar_layout);
		root.setBackgroundColor(getResources().getColor(R.color.black_theme));
		
		fragmentAction = (RelativeLayout) view
				.findViewById(R.id.fragment_action);
		activityAction = (View) view.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.GONE);
		activityAction.setVisibility(View.VISIBLE);
		slidingIcon = (ImageView) view.findViewById(R.id.sliding_icon);
		slidingIcon.getDrawable().setColorFilter(getResources().getColor(R.color.layout_background), Mode.MULTIPLY);
		searchIcon = (ImageView) view.findViewById(R.id.search_icon);
		searchIcon.setVisibility(View.GONE);
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);
		titleText.setTextColor(getResources().getColor(R.color.white_theme));
		
		slidingIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isUsingCustomMenu) {
					if (isOpenedMenu) {
						closeCustomDrawer();
					} else {
						openCustomDrawer();
					}
				} else {
					if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
						mDrawerLayout.closeDrawer(mDrawerList);
					} else {
						mDrawerLayout.openDrawer(mDrawerList);
					}
				}

			}
		});

		// custom colouring

		// change colouring of boxes background
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup)view,config);

		// change colouring of text colours and pattern colours
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup)view,config);


		
		actionBar.setCustomView(view);
		actionBar.show();
	}

	/**
	 * Same back-label shortening as customizedActionBarTitleAndBack, plus a cart icon that opens
	 * the cart. The cart is shown only when commerce is enabled.
	 */
	public void customizedActionBarTitleCartAndBack(String strTitle,
			String strBack) {

		Theme theme = Theme.getTheme(config.theme);
		View view = inflator.inflate(R.layout.sliding_action_menu, null, false);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, view, fontType);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		ImageView shoppingCart = (ImageView) view
				.findViewById(R.id.custom_icon);
		ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
		TextView backText = (TextView) view
				.findViewById(R.id.back_text);
		LinearLayout backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		fragmentAction = (RelativeLayout) view
				.findViewById(R.id.fragment_action);
		activityAction = (View) view.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.VISIBLE);
		activityAction.setVisibility(View.GONE);

		// For example, a 4-letter label with a 22-letter title totals 26 and becomes "Back" in the
		// default style; under Compact the same total exceeds 20 and the label is emptied.
		int backLen = strBack.length();
		int titleLen = strTitle.length();
		int total = backLen + titleLen;
		
		if (total > 32){
			strBack = "";
		}else if (total >= 25){
			strBack = "Back";
		}
		
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
			if (total > 20){
				strBack = "";
			}else if (total >=7){
				strBack = "Back";
			}
		}
		
		if (config.companyId.equalsIgnoreCase("21b2adbe-0964-4f56-b6f7-f2ba5ff9caa6")){
			strBack = "Back";
		}
		backText.setText(strBack);
		titleText.setText(strTitle);

		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getSupportFragmentManager().popBackStack();

			}
		});

		shoppingCart.setImageResource(R.drawable.shop_cart_icon_action_bar);
		// cart icon only when commerce is enabled
		if (config.disableCommerce) {
			shoppingCart.setVisibility(View.INVISIBLE);
		}
		else {
			shoppingCart.setVisibility(View.VISIBLE);
			shoppingCart.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment fragment;
					// layoutPageStyle is compared with a null check here, like the guarded
					// checks elsewhere in this class.
					if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
						fragment = new CompactShoppingCartFragment();
					}
					else{
						fragment = new VerticalShoppingCartFragment();
					}
					
					// The cart is pushed onto the back stack so the back label returns to the
					// current screen.
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_container, fragment)
					.addToBackStack(null)
					.commit();
				}
			});
		}

		Util.changeImageColor(backIcon, theme, this);
		Util.changeImageColor(shoppingCart, theme, this);
		Util.changeTextColorActionBar(backText, theme, this);
		Util.changeTitleTextColorActionBar(titleText, theme, this);
		// custom colouring

		// change colouring of boxes background
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup)view,config);

		// change colouring of text colours and pattern colours
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup)view,config);

		ColorChanger.changeActionBarIconFilter(shoppingCart.getDrawable(),
				config);

		ColorChanger.changeActionBarIconFilter(
				((ImageView)backLayout.findViewById(R.id.back_icon)).getDrawable(), config);
		
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
		}


		actionBar.setCustomView(view);
		if (config.windowsTitleBgColor != null && !config.windowsTitleBgColor.equalsIgnoreCase("null") && !config.windowsTitleBgColor.equalsIgnoreCase("")){
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorChanger.getRGB(config.windowsTitleBgColor)));
		}
		actionBar.show();
	}

	/**
	 * Back-label variant for directory screens: black background, white title, back icon and text
	 * tinted with layout_background, and the cart icon kept invisible.
	 */
	public void customizedActionBarTitleBackDirectory(String strTitle,
			String strBack) {

		View view = inflator.inflate(R.layout.sliding_action_menu, null);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, view, fontType);
		View root = view.findViewById(R.id.action_bar_layout);
		root.setBackgroundColor(getResources().getColor(R.color.black_theme));
		
		TextView titleText = (TextView) view.findViewById(R.id.title);
		titleText.setTextColor(getResources().getColor(R.color.white_theme));
		ImageView shoppingCart = (ImageView) view
				.findViewById(R.id.custom_icon);
		// The cart icon gets copied layout parameters with zero margins, aligned to the parent's
		// right edge.
		LayoutParams params = new LayoutParams(shoppingCart.getLayoutParams());
		params.setMargins(0, 0, 0, 0);
		shoppingCart.setLayoutParams(params);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		shoppingCart.setVisibility(View.INVISIBLE);
		ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
		backIcon.getDrawable().setColorFilter(getResources().getColor(R.color.layout_background), Mode.SRC_ATOP);
		TextView backText = (TextView) view
				.findViewById(R.id.back_text);
		backText.setTextColor(getResources().getColor(R.color.layout_background));
		LinearLayout backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		fragmentAction = (RelativeLayout) view
				.findViewById(R.id.fragment_action);
		activityAction = (View) view.findViewById(R.id.activity_action);
		fragmentAction.setVisibility(View.VISIBLE);
		activityAction.setVisibility(View.GONE);

		// Same shortening as the other back-label bars: over 32 characters empty, 25 to 32 "Back",
		// with the Compact limits of over 20 and 7 or more taking precedence.
		int backLen = strBack.length();
		int titleLen = strTitle.length();
		int total = backLen + titleLen;
		
		if (total > 32){
			strBack = "";
		}else if (total >= 25){
			strBack = "Back";
		}
		
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
			if (total > 20){
				strBack = "";
			}else if (total >=7){
				strBack = "Back";
			}
		}
		
		if (config.companyId.equalsIgnoreCase("21b2adbe-0964-4f56-b6f7-f2ba5ff9caa6")){
			strBack = "Back";
		}
		backText.setText(strBack);
		titleText.setText(strTitle);

		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getSupportFragmentManager().popBackStack();

			}
		});


		// custom colouring

		// change colouring of boxes background
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup)view,config);

		// change colouring of text colours and pattern colours
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup)view,config);

		
		actionBar.setCustomView(view);
		actionBar.show();
	}

	/**
	 * On every gain of focus, the animated menu is reset to the right edge and its animators are
	 * rebuilt from current sizes. For example, a 1080-pixel-wide display with an 800-pixel menu
	 * list gives drawerOpen 1080 to 0 over 300 ms, viewHide 0 to -800 over 450 ms, and viewShow
	 * -800 to 0 over 200 ms.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && isUsingCustomMenu){
			Point size = new Point();

			getWindowManager().getDefaultDisplay().getSize(size);
			menuView.setX(size.x);
			View v = menuView.findViewById(R.id.user_info);
			int vWidth = v.getWidth();
			int menuWidth = customMenuList.getWidth();
			drawerOpen = ObjectAnimator.ofFloat(menuView, "X", size.x, 0).setDuration(duration);
			drawerClose = ObjectAnimator.ofFloat(menuView, "X", 0, size.x).setDuration(duration);
			viewHide = ObjectAnimator.ofFloat(mainView, "X", 0, -menuWidth).setDuration(duration+150);
			viewShow = ObjectAnimator.ofFloat(mainView, "X", -menuWidth, 0).setDuration(duration-100);
		}
		// Screen size is published to SystemVar on every focus change, gained or lost, and whether
		// or not the animated menu is used.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		SystemVar.SCREEN_WIDTH = size.x;
		SystemVar.SCREEN_HEIGHT = size.y;
	}

	/**
	 * Appends three groups and their children to the given collections, so callers clear them
	 * first. Item ids equal their index in navMenuTitles and navMenuIcons, which displayView
	 * switches on. navMenuIcons must still be unrecycled when this runs.
	 */
	public void setDrawerHeaderListItem(List<NavDrawerItem> header,
			HashMap<NavDrawerItem, List<NavDrawerItem>> child) {
		User user = Util.getUserFromPreference(this);
		String fullName = "";

		// The third group's title is the user's full name; when signed out it is the empty string.
		if (user != null) {
			fullName = user.firstName + " " + user.lastName;
		}
		// header
		NavDrawerItem headerItem1 = new NavDrawerItem(navHeaderTitles[0], 0,
				false, null, false);

		NavDrawerItem headerItem2 = new NavDrawerItem(navHeaderTitles[1], 0,
				false, null, false);

		NavDrawerItem headerItem3 = new NavDrawerItem(fullName, 0, false, null,
				false);
		header.add(headerItem1);
		header.add(headerItem2);
		header.add(headerItem3);
		List<NavDrawerItem> child1 = new ArrayList<NavDrawerItem>();

		NavDrawerItem listItemLatestOffer = new NavDrawerItem(navMenuTitles[0],
				navMenuIcons.getResourceId(0, -1), 0);
		child1.add(listItemLatestOffer);

		// The received-offers item (id 9) appears only for a signed-in user and only when geofence
		// promotions are not disabled.
		if (user != null){
			/* Received Offer */
			NavDrawerItem listItemReceivedOffer = new NavDrawerItem(
					navMenuTitles[9], navMenuIcons.getResourceId(9, -1), 9);
			if (!config.geofencePromoDisabled){
				child1.add(listItemReceivedOffer);
			}

		}
        // Children are stored under the same header objects that the click listener later reads
        // back through header.get.
        child.put(header.get(0), child1);

		List<NavDrawerItem> child2 = new ArrayList<NavDrawerItem>();
		NavDrawerItem listItemMenu = new NavDrawerItem(navMenuTitles[1],
				navMenuIcons.getResourceId(1, -1), 1);
		NavDrawerItem listItemCart = new NavDrawerItem(navMenuTitles[3],
				navMenuIcons.getResourceId(3, -1), 3);
		NavDrawerItem listItemOutlet = new NavDrawerItem(navMenuTitles[4],
				navMenuIcons.getResourceId(4, -1), 4);
		NavDrawerItem listItemDirectory = new NavDrawerItem(navMenuTitles[7],
				navMenuIcons.getResourceId(7, -1), 7);
		
		child2.add(listItemMenu);

		// Group two always has the menu item (id 1); cart (3), outlet finder (4) and directory (7)
		// depend on their config flags.
		if (!config.disableCommerce) {
			child2.add(listItemCart);
		}
		if (!config.outletFinderDisable) {
			child2.add(listItemOutlet);
		}

		if (config.storeDirectoryEnabled) {
			child2.add(listItemDirectory);
		}
		child.put(header.get(1), child2);

		List<NavDrawerItem> child3 = new ArrayList<NavDrawerItem>();
		
		// Account items appear only when signed in: My Account (10), Link Account (16) when
		// memberId is the literal text "null", Wallet (12) when enabled, and Feedback (11).
		if (user != null) {

            NavDrawerItem listItemMyAccount = new NavDrawerItem(navMenuTitles[10],
                        navMenuIcons.getResourceId(10, -1), 10);
            child3.add(listItemMyAccount);

            if (!TextUtils.isEmpty(user.memberId)){
                if (user.memberId.equalsIgnoreCase("null")){
                    /* Link Account */
                    NavDrawerItem listItemLinkAccount = new NavDrawerItem(
                            navMenuTitles[16], navMenuIcons.getResourceId(16, -1),
                            16);
                    child3.add(listItemLinkAccount);
                }
            }

				/* Mobile Wallet */
            if (config.mobileWalletEnabled) {
                NavDrawerItem listItemWallet = new NavDrawerItem(
                        navMenuTitles[12], navMenuIcons.getResourceId(12, -1), 12);
                child3.add(listItemWallet);
            }



            NavDrawerItem listItemFeedback = new NavDrawerItem(navMenuTitles[11],
                    navMenuIcons.getResourceId(11, -1), 11);
            child3.add(listItemFeedback);
		}
		NavDrawerItem listItemSignInOut;
		// Sign-in and "Sign Out" both use id 5, so displayView's case 5 decides which action to
		// take from the stored user. Neither is added when sign-in is disabled.
		if (user == null) {
            Log.e("SlidingMenuActivity2", "user is null, allow sign in");
			listItemSignInOut = new NavDrawerItem(navMenuTitles[5],
					navMenuIcons.getResourceId(5, -1), 5);
		} else {
            Log.e("SlidingMenuActivity2", "user is not null, allow sign out");
			listItemSignInOut = new NavDrawerItem("Sign Out", R.drawable.logout,
					5);
		}
		
		if (config.signInEnabled){
			child3.add(listItemSignInOut);
		}

		child.put(header.get(2), child3);
	}

	/**
	 * Picks a fragment from the group position and item id and commits it onto the back stack,
	 * then closes the menu. Additional-menu captions are checked first and take precedence over
	 * the built-in ids. Group 3 is not a menu group; callers use it with id 13 for the home tiles.
	 */
	protected void displayView(int groupPosition, int childPosition,
			int childId, ExpandableListView drawerList) {
		Fragment fragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Log.e(TAG, "in displayView,gp="+groupPosition+", cp="+childPosition);
		
		boolean hasRan = false;
		//do 1st check event from additional menu, other than exactly matched group position and child position
		Log.e(TAG, "in displayView, 1");
		// Group 3 skips the caption check. For other groups, the tapped item is read from the
		// adapter by position.
		if (groupPosition != 3) {
			Log.e(TAG, "in displayView, 2");
			Object obj = null;
			// A position outside the adapter throws; the exception is logged and obj stays null,
			// so the built-in switch decides.
			try {
				obj = adapter.getChild(groupPosition, childPosition);
			} catch (Exception ex) {
				Log.e(TAG, "e1224="+ex.getMessage());
			}
			if (obj != null) {
				Log.e("", "in displayView, 3="+obj);
				NavDrawerItem item = (NavDrawerItem) obj;
				Log.e("", "item="+item);
				Log.e("", "in displayView,check additional Menu");
				// Every entry is checked, so when several captions match, the last match's
				// fragment is used and committed.
				for(AdditionalMenu menu: additionalMenues){
					if (item.getTitle().equalsIgnoreCase(menu.menuItemCaption)){
						Log.e("", "You pressed "+menu.menuItemCaption);
						fragment = new PromotionFragment();
						Gson gson = new Gson();
						String choosenPromo = gson.toJson(menu.promo);
						Bundle bundle = new Bundle();
						bundle.putString("choosenPromo", choosenPromo);
						fragment.setArguments(bundle);
						transaction.replace(R.id.frame_container, fragment, "PROMO");
						hasRan = true;
					}
				}
			}
			Log.e("", "in displayView,check end of additional Menu");
		}
		
		
		Log.e("", "in displayView, hasRan="+hasRan);
		if (!hasRan) {
			switch (groupPosition) {
			case 0:
				
				switch (childId) {
	
				case 0:
					fragment = new MobileHomeTileFragment2FillByOrder();
	
					transaction.replace(R.id.frame_container, fragment);
					break;
	
				case 9:
					fragment = new PromotionListFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
				default:
	
					break;
				}
	
				break;
			case 1:
	
				switch (childId) {
	
				// The menu item opens the category browser with hasParent set and two fixed JSON
				// strings, one for the tile and one for the category, passed as arguments.
				case 1:
	                Log.e("", "press menu guide!");
					fragment = new CategoryProductFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("hasParent", true);
	
					String choosenTile = "{\"action\":\"null\","
							+ "\"actionName\":\"null\","
							+ "\"actionType\":\"Show Category\","
							+ "\"audioFile\":\"null\","
							+ "\"audioFileURL\":\"null\","
							+ "\"backgroundImageURL\":\"null\","
							+ "\"category\":\"19354f78-3eb6-4760-9c80-a6b73c307190\","
							+ "\"youtubeVideoURL\":\"null\","
							+ "\"company\":\"1ebc425b-c9b9-43ca-9349-b3e73f5f4251\","
							+ "\"companyId\":\"1ebc425b-c9b9-43ca-9349-b3e73f5f4251\","
							+ "\"componentLicenseID\":\"null\","
							+ "\"componentName\":"
							+ "\"null\",\"createdBy\":\"\",\"videolink\":\"null\","
							+ "\"email\":\"null\",\"fullDescription\":\"null\","
							+ "\"htmlContent\":\"null\",\"id1\":\"null\",\"image\":"
							+ "\"8ca63d08-aee2-4319-b717-468f3474ddb8;ourmenu.png\","
							+ "\"videoFile\":\"\"," + "\"imageToDisplay\":"
							+ "\"null\"," + "\"imageToDisplayURL\":"
							+ "\"null\",\"imageUrl\":"
							+ "\"http://media.example/files/1/"
							+ "8ca63d08-aee2-4319-b717-468f3474ddb8/ourmenu.png\","
							+ "\"url\":\"null\",\"updatedOn\":"
							+ "\"2015-03-27T22:19:00\","
							+ "\"updatedBy\":\"null\",\"label\":\"COFFEE, "
							+ "TEA or LATTE\",\"linkCategoryId\":"
							+ "\"19354f78-3eb6-4760-9c80-a6b73c307190\","
							+ "\"linkType\":\"null\",\"linkURL\":"
							+ "\"null\",\"message\":\"null\","
							+ "\"product\":\"null\",\"remarks\":"
							+ "\"null\",\"tapAction\":\"\","
							+ "\"slidingImageUrl\":\"\","
							+ "\"slidingImage\":\"\",\"scrollingSpeed\":0,"
							+ "\"rowNumber\":6,\"isScrolling\":false,"
							+ "\"isActive\":true,\"imageWidth\":640,"
							+ "\"imageHeight\":250,\"videoPosX\":0,"
							+ "\"videoPosY\":0,\"videoSizeX\":0,"
							+ "\"videoSizeY\":0,\"displayLabel"
							+ "\":true,\"columnNumber\":0}";
	
					String choosenCategory = "{"
							+ "\"catalogId\":\"6cd539eb-9f19-48e8-8deb-12549cd6f446\","
							+ "\"description\":\"\","
							+ "\"updatedOn\":\"2015-03-27T21:58:00\","
							+ "\"id\":\"19354f78-3eb6-4760-9c80-a6b73c307190\","
							+ "\"imageUrl\":\"\","
							+ "\"updatedBy\":\"null\",\"thumbnailImage\":\"\","
							+ "\"name\":\"OUR MENU\","
							+ "\"parentCategoryId\":\"00000000-0000-0000-0000-000000000000\",\"productsCount\":0,"
							+ "\"subCategoriesCount\":2,\"isActive\":true,"
							+ "\"inNavigationMenu\":true,\"groupByBrandInMenu\":true}\n";
					bundle.putString("category", choosenCategory);
					bundle.putString("tile", choosenTile);
					fragment.setArguments(bundle);
	
					transaction.replace(R.id.frame_container, fragment);
					break;
	
				case 4:
					fragment = new OutletFinderFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
	
				// The Compact layout style picks the compact cart; any other or missing style
				// picks the vertical one.
				case 3:
	
					if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
						fragment = new CompactShoppingCartFragment();
					}
					else{
						fragment = new VerticalShoppingCartFragment();
					}
					
					transaction.replace(R.id.frame_container, fragment);
					break;
	
				case 7:
					fragment = new ListCategoryStoreDirectionFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
	
				case 14:
					fragment = new SearchFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
	
				case 2:
					fragment = new ScannerFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
				default:
					break;
				}
	
				break;
				
			case 2:
				Log.e("", "In GroupPosition =2");
				switch(childId) {
					
				// Id 5 is sign-in when no user is stored. Otherwise it signs out: the "Login User"
				// preferences are emptied, the menu is rebuilt without account items, and the
				// login screen is shown.
				case 5:
					User user = Util
					.getUserFromPreference(SlidingMenuActivity.this);
					if (user == null) {
						fragment = new UserLoginFragment();
					} else {
						// Cleared first because setDrawerHeaderListItem only appends.
						header.clear();
						child.clear();
						SharedPreferences preferences = getSharedPreferences(
								"Login User", MODE_PRIVATE);
						Editor editor = preferences.edit();
						editor.clear();
						editor.commit();
	
						Log.e("", "Logged out, 1429, sliding menu activity");
	
						signInContainer.setVisibility(View.VISIBLE);
						username.setText(user.firstName);
						username.setVisibility(View.GONE);
						// load slide menu items
						navMenuTitles = getResources().getStringArray(
								R.array.nav_drawer_items);
						// A fresh TypedArray is required because the one loaded in onCreate was
						// recycled there.
						navMenuIcons = getResources().obtainTypedArray(
								R.array.nav_drawer_icons);
	
						// Populating NavDrawerExpendableListItem
						setDrawerHeaderListItem(header, child);
						adapter = new NavDrawerExpendableAdapter(
								getApplicationContext(), header, child);
						adapter.notifyDataSetChanged();
						if (isUsingCustomMenu){
	
							customMenuList.setAdapter(adapter);
							
							for (int i = 0; i < adapter.getGroupCount(); i++) {
								customMenuList.expandGroup(i);
							}
						}
						else{
							menuList.setAdapter(adapter);
							for (int i = 0; i < adapter.getGroupCount(); i++) {
								menuList.expandGroup(i);
							}
						}
						fragment = new UserLoginFragment();
						Log.e("", "end of log out, going user login fragment");
					}
					// With forced sign-in, the login fragment is tagged "FORCE SIGNIN" so
					// onBackPressed can find it and finish the activity instead of going back.
					if (config.forceSignIn) {
						transaction.replace(R.id.frame_container, fragment, "FORCE SIGNIN");
					} else {
						transaction.replace(R.id.frame_container, fragment);
					}
					break;				
					
				case 12:
	
					fragment = new MobileWalletFragment();
	
					transaction.replace(R.id.frame_container, fragment);
	
					break;
					
					
				case 10:
					fragment = new ScorecardFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
					
				case 6:
					fragment = new TermsAndConditionFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
					
				case 11:
					fragment = new FeedbackFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;

				case 16:
					fragment = new LinkAccountFragment();
					transaction.replace(R.id.frame_container, fragment);
					break;
				}
				break;
				
			case 3:
				switch (childId){
					case 13:
						fragment = new MobileHomeTileFragment2FillByOrder();
						// The home tiles are tagged "MOBILE HOME TILE"; onBackPressed finishes the
						// activity when this fragment is visible.
						transaction.replace(R.id.frame_container, fragment, "MOBILE HOME TILE");
						break;						
				}
				break;	
			}
		}
		// Only a chosen fragment is committed. Unknown ids just log an error, but the animated
		// menu below is still closed.
		if (fragment != null) {
			
			// Insert the fragment by replacing any existing fragment
			transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			transaction.addToBackStack(null);
			transaction.commit();

			drawerList.setItemChecked(childPosition, true);
			drawerList.setSelection(childPosition);

			mDrawerLayout.closeDrawer(mDrawerList);
			// update selected item and title, then close the drawer
			if (childPosition > navMenuTitles.length)
				setTitle(navMenuTitles[childPosition]);
		} else {
			Log.e(TAG, "Error in creating fragment");
		}
		// Runs on every call, so opening a screen from the menu also slides the menu away.
		if (isUsingCustomMenu){
			closeCustomDrawer();
 		}
		Log.e("", "Exiting displayView 1516");
			
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mDrawerList);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {

		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* Getter & Setter */

	public Menu getMenu() {
		return menu;
	}

	public MenuItem getScanMenu() {
		return scanMenu;
	}

	public MenuItem getCloseMenu() {
		return closeMenu;
	}

	public SearchView getSearchView() {
		return searchView;
	}

	/* Activity utility */
	private void generateErrorResult() {
		frameContainer.setAlpha(0.5f);
		searchContainer.setAlpha(0.95f);
		searchContainer.setVisibility(View.VISIBLE);
		errorText.setText("No Products Found");
		errorText.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the results overlay. Tapping a product serialises it with Gson into the
	 * "choosenProduct" argument, opens ProductDetailFragment on the back stack, and hides the
	 * overlay.
	 */
	private void generateSearchResult(List<Product> products) {

		SearchProductAdapter adapter = null;

		// Every screen size uses the same search result layout.
		switch (actualScreen) {

		// Every screen size falls through to the same layout, so adapter is never null here.
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		default:
			adapter = new SearchProductAdapter(this, products,
					R.layout.search_result_adapter);
			break;

		}

		searchContainer.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Product product = (Product) parent.getItemAtPosition(position);

				Fragment fragment = new ProductDetailFragment();

				Gson gson = new Gson();
				final String choosenProduct = gson.toJson(product);

				Bundle bundle = new Bundle();
				bundle.putString("choosenProduct", choosenProduct);
				fragment.setArguments(bundle);

				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				transaction.replace(R.id.frame_container, fragment, "PRODUCT_DETAIL_FRAGMENT");
				transaction.addToBackStack(null);
				transaction.commit();
				frameContainer.setAlpha(1);
				searchContainer.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Back first closes whatever is open: the animated menu, or the drawer and search overlay when
	 * the standard drawer is used. Only if nothing was closed does it leave search mode or
	 * navigate. Visible login (forced sign-in) or home-tile screens finish the activity, and the
	 * other screens pop one back-stack entry.
	 */
	@Override
	public void onBackPressed() {
		boolean isDone = false;
		if (isUsingCustomMenu){
			if (isOpenedMenu){
				closeCustomDrawer();
				isDone = true;
			}
		}
		else{
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
				isDone = true;
			}
			if (searchContainer.getVisibility() == View.VISIBLE) {
				searchContainer.setVisibility(View.GONE);
				isDone = true;
			}
		}
		
		if (!isDone) {

			MobileHomeTileFragment2FillByOrder myFragment = (MobileHomeTileFragment2FillByOrder) this
					.getSupportFragmentManager()
					.findFragmentByTag("MOBILE HOME TILE");
			
			UserLoginFragment forceFragment = (UserLoginFragment) this
					.getSupportFragmentManager().findFragmentByTag(
							"FORCE SIGNIN");
			
			Fragment detail = this.getSupportFragmentManager()
					.findFragmentByTag("Product Detail");
			
			// With the animated menu, the overlay is not closed above, so it can reach this point.
			// It restores the action bar as cancel does, but with an empty title instead of
			// "Menu".
			if (searchContainer.getVisibility() == View.VISIBLE) {
				final String url = config.windowTitleLogoImage;
				TextView titleText = (TextView) findViewById(R.id.title_text);
				slidingIcon.setVisibility(View.VISIBLE);
				searchIcon.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.GONE);
				searchBox.setVisibility(View.GONE);
				
				if (url != null) {

					if (!url.isEmpty()) {

						Log.e(TAG, "URL NOT EMPTY");				
						
						Cache.get().getImageLoader(SlidingMenuActivity.this)
						.displayImage(companyLogo, url, R.drawable.empty, 70);
						companyLogo.setVisibility(View.VISIBLE);
						titleText.setVisibility(View.GONE);
					}
					else{
						Log.e(TAG, "TItle visible logo gone");
						titleText.setText("");
						titleText.setVisibility(View.VISIBLE);
						companyLogo.setVisibility(View.GONE);
					}
				}
				else{
					Log.e(TAG, "TItle visible logo gone");
					titleText.setText("");
					titleText.setVisibility(View.VISIBLE);
					companyLogo.setVisibility(View.GONE);
				}
				
				frameContainer.setAlpha(1);
				searchContainer.setVisibility(View.GONE);
				Theme theme = Theme.getTheme(config.theme);
				if (theme == Theme.WHITE){
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
				}
				
			} else if (forceFragment != null) {
				if (forceFragment.isVisible()) {
					
					finish();
					
				}else if (detail != null) {
					// On a visible detail screen, the first back hides an open share panel and its
					// dim layer; a second back pops the screen.
					if(detail.isVisible()){
						View view = detail.getView();
						final LinearLayout shareContainer = (LinearLayout) view
								.findViewById(R.id.share_container);
						final View dimView = (View) view.findViewById(R.id.dim_view);
						if (shareContainer.getVisibility() == View.VISIBLE) {
							shareContainer.setVisibility(View.GONE);
							dimView.setVisibility(View.GONE);
						} else {
							getSupportFragmentManager().popBackStack();						
						}
					}else{
						getSupportFragmentManager().popBackStack();	
					}
					
				} else {
					getSupportFragmentManager().popBackStack();
				}
			} else {
				Log.e(TAG, "MY FREAGMENT = " + myFragment);
				// Without a home-tile fragment there is nothing to fall back to, so the activity
				// finishes.
				if (myFragment == null) {
					finish();					
					
				} else if (myFragment != null){
					if (myFragment.isVisible()) {
						// The image cache is cleared before leaving from the home screen.
						Cache.get().getImageLoader(this).clearCache();
						finish();
						

					} else if (detail != null) {
						if(detail.isVisible()){
							View view = detail.getView();
							final LinearLayout shareContainer = (LinearLayout) view
									.findViewById(R.id.share_container);
							final View dimView = (View) view.findViewById(R.id.dim_view);
							if (shareContainer.getVisibility() == View.VISIBLE) {
								shareContainer.setVisibility(View.GONE);
								dimView.setVisibility(View.GONE);
							} else {
								getSupportFragmentManager().popBackStack();						
							}
						}else{
							getSupportFragmentManager().popBackStack();	
						}
					} else {
						getSupportFragmentManager().popBackStack();
					}
				}
			}
		}
	}

	/* Getter & Setter */

	public ExpandableListView getMenuList() {
		return menuList;
	}
	
	public ExpandableListView getCustomMenuList(){
		return customMenuList;
	}

	public void setMenuList(ExpandableListView menuList) {
		this.menuList = menuList;
	}

	public DrawerLayout getmDrawerLayout() {
		return mDrawerLayout;
	}

	public void setmDrawerLayout(DrawerLayout mDrawerLayout) {
		this.mDrawerLayout = mDrawerLayout;
	}

	public RelativeLayout getmDrawerList() {
		return mDrawerList;
	}

	public void setmDrawerList(RelativeLayout mDrawerList) {
		this.mDrawerList = mDrawerList;
	}

	public TextView getUsername() {
		return username;
	}

	public void setUsername(TextView username) {
		this.username = username;
	}

	public RelativeLayout getSignInContainer() {
		return signInContainer;
	}
	
	/**
	 * Rebuilds the menu for the stored user after sign-in and shows their full name in place of
	 * the sign-in area. It reads the user's names, so a signed-in user must be stored before it is
	 * called.
	 */
	public void updateLeftDrawer() {
		Log.e("", "is updateLeftdrawer");
		// Populating NavDrawerExpendableListItem
		this.header.clear();
		this.child.clear();
		
		// load slide menu items
		navMenuTitles = getResources().getStringArray(
				R.array.nav_drawer_items);
		// A fresh TypedArray is needed because earlier instances were recycled.
		navMenuIcons = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);

		// Populating NavDrawerExpendableListItem
		setDrawerHeaderListItem(header, child);
		adapter = new NavDrawerExpendableAdapter(
				getApplicationContext(), header, child);
		adapter.notifyDataSetChanged();
		if (isUsingCustomMenu){

			customMenuList.setAdapter(adapter);
			
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				customMenuList.expandGroup(i);
			}
		}
		else{
			menuList.setAdapter(adapter);
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				menuList.expandGroup(i);
			}
		}

		User user = Util.getUserFromPreference(SlidingMenuActivity.this);
		this.username.setText(user.firstName + " " + user.lastName);
		this.username.setVisibility(View.VISIBLE);
		getSignInContainer().setVisibility(View.GONE);
		

	}

	public NavDrawerExpendableAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Does nothing until onWindowFocusChanged has built the animators. It slides the menu in and
	 * the main view left at the same time.
	 */
	public void openCustomDrawer(){
		if(drawerOpen != null){
			drawerOpen.start();
			viewHide.start();
			isOpenedMenu = true;
			menuView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The menu is not hidden; it stays visible but slides to X equal to the screen width, off the
	 * right edge.
	 */
	public void closeCustomDrawer(){
		if(drawerClose != null){
			drawerClose.start();
			viewShow.start();
			isOpenedMenu = false;
		}
	}

	/**
	 * Uses the fragment manager from the most recent onCreate, so it needs an activity to have
	 * been created.
	 */
	public static void gotoReceivedOfferPage() {
		Fragment fragment = new PromotionListFragment();
		FragmentTransaction transaction = fragManager.beginTransaction();
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/* View Listener */
	private class ViewChildMenuClickListener implements OnChildClickListener {

		/**
		 * Resolves the item id from the header/child model, not from the adapter, and hands it to
		 * displayView.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			Log.e(TAG, "inside click");
			NavDrawerItem group = header.get(groupPosition);
			List<NavDrawerItem> listOfChild = child.get(group);
			NavDrawerItem choosenChild = listOfChild.get(childPosition);
			int choosenChildId = choosenChild.id;

			Log.e(TAG, "Group name = " + group.title);
			Log.e(TAG, "Child name = " + choosenChild.title);
			Log.e(TAG, "Child id = " + choosenChildId);

			displayView(groupPosition, childPosition, choosenChildId, menuList);

			return true;
		}

	}

	/**
	 * Consumes group taps so the expanded groups cannot collapse.
	 */
	private class ViewGroupMenuClickListener implements OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			Log.e("", "on group click="+groupPosition);
			return true;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Both edges are re-locked on every resume, so the standard drawer cannot be swiped open.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				Gravity.END);
		
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
	}

	/**
	 * Opens DisplayPromoFragment for the given id, with a fixed "type" marker naming this caller,
	 * through the static fragment manager.
	 */
	public static void showActionFragment(String id) {
		Fragment fr= new DisplayPromoFragment();
		Bundle bun = new Bundle();
		bun.putString("ID",id );
		bun.putString("type", "from SlidingMenuActivity.showActionFragment");
		fr.setArguments(bun);
		FragmentTransaction tr = fragManager.beginTransaction();
		tr.replace(R.id.frame_container, fr);
		tr.addToBackStack(null);
		tr.commit();
		
	}
	
	/**
	 * Hides the soft keyboard only when some view has focus, using that view's window token.
	 */
	public void hideKeyboard(){
		View view = this.getCurrentFocus();
		if (view != null) {  
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/* Ui Interaction */
	private class SearchProduct extends
			AsyncTask<String, Void, CommandResponse> {

		private String query;
		private String companyId;
		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected CommandResponse doInBackground(String... params) {

			try {
				query = params[0];
				// The query is trimmed here and encoded by ResourceManager.searchProducts.
				query = query.trim();
				companyId = params[1];
				Log.e(TAG, "company id = " + companyId);

				// The trimmed query and company id build the request that is passed to
				// WebserviceAssessor.getData, with null as the second argument.
				response = WebserviceAssessor.getData(ResourceManager
						.searchProducts(companyId, query), null);

			} catch (Exception e) {
				// Any failure leaves response null. onPostExecute then dismisses the progress
				// dialog and shows "No Products Found".
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			// The progress dialog is dismissed first, whether or not a response arrived. A
			// JSONException is caught below, after the dialog has closed.
			progressDialog.dismiss();
			if (response != null) {
				// A null response or an unsuccessful one shows the error overlay. A successful one
				// is parsed from the Products array inside Data.
				if (response.success) {

					try {
						String json = response.message;
						Log.e(TAG, json);
						JSONObject jObject = new JSONObject(json);
						JSONArray productArray = jObject.getJSONObject("Data")
								.getJSONArray("Products");
						List<Product> products = new ArrayList<Product>();
						// Each field uses a strict getter, so a missing or mistyped key throws
						// JSONException and abandons the whole list; neither overlay is then
						// shown.
						for (int i = 0; i < productArray.length(); i++) {
							Product prod = new Product();
							jObject = productArray.getJSONObject(i);
							prod.allowDelivery = jObject
									.getBoolean("AllowDelivery");
							prod.allowPickup = jObject.getBoolean("AllowPickup");
							prod.attributeSetId = jObject
									.getString("AttributeSetId");
							prod.brand = jObject.getString("Brand");
							prod.description = jObject.getString("Description");
							prod.id = jObject.getString("Id");
							prod.isActive = jObject.getBoolean("IsActive");
							prod.isSearchable = jObject
									.getBoolean("IsSearchable");
							prod.name = jObject.getString("Name");
							prod.price = (float)jObject.getDouble("Price");
							Log.e("SlidingMenu.Search", "name="+prod.name+",price="+prod.price);
							prod.priceSetId = jObject.getString("PriceSetId");
							prod.primaryImageUrl = jObject
									.getString("PrimaryImageUrl");
							prod.shippingSetId = jObject
									.getString("ShippingSetId");
							prod.sku = jObject.getString("Sku");
							prod.tags = jObject.getString("Tags");
							products.add(prod);
						}
						// An empty Products array is treated as no match. For example, two parsed
						// products show a two-row list with the error text hidden.
						if (!products.isEmpty()) {
							errorText.setVisibility(View.INVISIBLE);

							generateSearchResult(products);
						} else {
							generateErrorResult();
						}

					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}

				} else {
					generateErrorResult();
				}

			} else {
				generateErrorResult();
			}
		}
	}

}
