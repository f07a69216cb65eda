/*
 * Shows the sign-in page and signs the user in against a web service. onCreateView loads the
 * stored AppConfig, styles the inflated layout from it, starts DownloadLoginText to fill the
 * welcome and footer texts, and wires the buttons. A valid sign-in tap runs SignInToApp, which
 * posts the credentials, parses the JSON reply, saves the User in shared preferences, refreshes
 * the drawer and then leaves the page. Register and forgot-password put another fragment into
 * frame_container on the back stack. Both tasks share one spinner, and the lifecycle methods
 * cancel, restart or clean up the tasks and the icon TypedArray.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.adapter.NavDrawerExpendableAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.slidingmenu.NavDrawerItem;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.GetFromJSON;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this page has the sign in view in the application. If user select Sign In menu , it will go to this page
 */

public class UserLoginFragment extends Fragment{
	private static String TAG=UserLoginFragment.class.getCanonicalName();
	private EditText username,password;
	private Button signInButton; //sign in button
	private Button registerButton; //register button
	private Button cancelButton; //cancel button will pop this fragement. 
	private TextView forgotPassword; //forogt password
	private TextView footerText;
	private TextView signInTextView; // text message
	/**
	 * Set only by SignInToApp.onPostExecute from the server reply; displayNewSlidingMenu reads its
	 * firstName, so it must run after a successful sign-in.
	 */
	private User user;
	/**
	 * Each valid tap creates a new task and overwrites this reference, so onStop and onDestroy
	 * cancel only the latest one.
	 */
	private SignInToApp signInTask;
	CheckBox cbShowPassword;
	boolean showPassword=false; //when user type password default is not show
	/**
	 * Shared by both tasks: each shows it in onPreExecute and hides it when it ends or is
	 * cancelled, whichever of them ends first.
	 */
	private ProgressBar spinner;
	private DownloadLoginText loginTextTask;
	private ImageView logoImage;
	/**
	 * Pixel width of the default display, read in onCreateView; DownloadImageRatio uses it for the
	 * logo width.
	 */
	private int displayWidth;
	

	
	private NavDrawerExpendableAdapter adapter;
	
	/**
	 * Groups of the expandable drawer; child maps each group item to its list of entries, both
	 * filled by setDrawerHeaderListItem.
	 */
	private List<NavDrawerItem> header;
	private HashMap<NavDrawerItem,List<NavDrawerItem>> child;

	protected String[] navHeaderTitles;
	protected String[] navMenuTitles;
	/**
	 * Obtained in displayNewSlidingMenu and recycled in onDestroy.
	 */
	protected TypedArray navMenuIcons;
	
	
	/**
	 * Loaded in onCreateView; the tasks and lifecycle methods read it, so they rely on
	 * onCreateView having run first.
	 */
	private AppConfig config;
	private View mainView;
	private FragmentActivity activity;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Cached so that listeners and tasks use this activity reference rather than calling
		// getActivity each time.
		activity=this.getActivity();
		config=Util.getConfigFromPreference(activity);	
		activity.getActionBar().hide();
		final String layoutPageStyle=config.layoutPageStyle;
		
		// Inflate the layout for this fragment
		mainView= inflater.inflate(
			      R.layout.user_login_fragment_compact, container, false);
		
		// Opens the custom drawer when the host uses one, otherwise toggles the standard drawer;
		// the icon is hidden right away, so this only acts if the icon is shown again.
		ImageView slidingIconInBanner=(ImageView) mainView.findViewById(R.id.sliding_icon_inside_banner);
		slidingIconInBanner.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The cast requires the host to be a SlidingMenuActivity.
				SlidingMenuActivity act=(SlidingMenuActivity) getActivity();
				DrawerLayout mDrawerLayout=act.getmDrawerLayout();
				RelativeLayout mDrawerList=act.getmDrawerList();				
				if (act.isUsingCustomMenu){
					act.openCustomDrawer();
				}
				else{
					if (mDrawerLayout.isDrawerOpen(mDrawerList)){
						mDrawerLayout.closeDrawer(mDrawerList);
					}
					else{
						mDrawerLayout.openDrawer(mDrawerList);
					}	
				}	
			}			
		});
		slidingIconInBanner.setVisibility(View.GONE);
			
		if (activity instanceof TabMenuActivity){
			TabMenuActivity sc=(TabMenuActivity) activity;
			Util.hideTabMenu(sc);
		}
		logoImage=(ImageView) mainView.findViewById(R.id.banner);
		
		
				
		String url=config.loginBannerImage;
		Log.e(TAG,"URL IN SIGN IN PAGE= "+url);
			
		if (url!=null && !url.equalsIgnoreCase("null")){	

		}				
		
				
	
		// The font is applied to the whole scroll view subtree, so every text view inside it is
		// restyled.
		String fontType=Util.getFontType(config.appFont);
		Util.applyFont(activity,mainView.findViewById(R.id.scroll_view_user),fontType);

		// Button colours come from config here; in a non-flat UI the drawable backgrounds set near
		// the end of this method replace them.
		ColorChanger.changePrimaryButtonColor((ViewGroup)mainView,config);		
		
		
		spinner = (ProgressBar)mainView.findViewById(R.id.progressBar1);
		spinner.setVisibility(View.GONE);
		
		
		Util.showTabMenu(activity);
		
		signInTextView=(TextView) mainView.findViewById(R.id.sign_in_text);
		footerText=(TextView) mainView.findViewById(R.id.footer_text);
		
		String compId=config.companyId;
		
		// Started at once with the company id; its result fills signInTextView and footerText, and
		// onStart restarts it if onStop cancelled it.
		loginTextTask= new DownloadLoginText();
		loginTextTask.execute(compId);
		
	
		
		username=(EditText) mainView.findViewById(R.id.email);
		
		cbShowPassword = (CheckBox) mainView.findViewById(R.id.cb_show_password);
		cbShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					togglePasswordView(isChecked);						
			    }
			  });
	
		signInButton=(Button)mainView.findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				if (activity instanceof SlidingMenuActivity){
					((SlidingMenuActivity) activity).hideKeyboard();
				}
				String usernameText=username.getText().toString();
				String passwordText=password.getText().toString();				
				String companyId=config.companyId;			

				
				// Only a truly empty field fails here: equalsIgnoreCase("") accepts any other
				// string, so "  " as a password goes on to the "@" check.
				if (usernameText.equalsIgnoreCase("") || passwordText.equalsIgnoreCase("")){						
					Toast t=Toast.makeText(getActivity(), "Please fill in username and password", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				else{			
					// The only format check is an "@" anywhere in the username: "a@b" is sent,
					// "abc" gets the toast. The three values are passed in the order SignInToApp
					// reads them as params[0..2].
					if (usernameText.contains("@")){
						signInTask= new SignInToApp();
						signInTask.execute(usernameText,passwordText,companyId);
					}
					
					else{
						Toast t=Toast.makeText(getActivity(), "Please check username", Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}			
			}		
		});
	
		// Looked up after the sign-in listener is attached; that listener reads the field only
		// when tapped, so this order is fine.
		password=(EditText)mainView.findViewById(R.id.password);
		password.setOnEditorActionListener(new OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key runs the same validation as a tap; returning false leaves the
				// keyboard's default handling in place.
				if (actionId==EditorInfo.IME_ACTION_DONE){
					signInButton.callOnClick();
				}
				return false;
			}		
		});
	
		registerButton=(Button)mainView.findViewById(R.id.new_account);
		registerButton.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				if (activity instanceof SlidingMenuActivity){
					((SlidingMenuActivity) activity).hideKeyboard();
				}
				// Replaces the page inside frame_container and adds it to the back stack, so Back
				// returns to this sign-in page.
				Fragment fragment = new RegisterFragment();
			
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_down_from_bottom);

				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);				
				transaction.commit();						
			}			
		});	
	
		cancelButton=(Button)mainView.findViewById(R.id.cancel_button);
		// The cancel button may be absent from the layout. Both branches pop the back stack, and
		// with forceSignIn the button is hidden, so the page can only be left by signing in.
		if (cancelButton!=null){
			cancelButton.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {	
					if (activity instanceof TabMenuActivity){
						getFragmentManager().popBackStack();
					}
					else{			
						getFragmentManager().popBackStack();
					}					
				}
				
			});	
			if (config.forceSignIn){
				cancelButton.setVisibility(View.GONE);
			}
		}
		
		forgotPassword=(TextView) mainView.findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the password page the same way as Register, with Back returning here.
				Fragment fragment = new ChangePasswordFragment();
			
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_down_from_bottom);

				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);				
				transaction.commit();			
			}
		});	//end of forgot password
	
		// Created empty here; setDrawerHeaderListItem only appends, so each further call adds
		// three more groups.
		header=new ArrayList<NavDrawerItem>();
		child=new HashMap<NavDrawerItem,List<NavDrawerItem>>();
		// setDrawerHeaderListItem reads indices 0 to 2 of this array, so it needs at least three
		// entries.
		navHeaderTitles=getResources().getStringArray(R.array.nav_header_items);
		if (activity instanceof SlidingMenuActivity){
			((SlidingMenuActivity) activity).customizedActionBarTitleAndSlideInMenu("Sign In");
		}
		else if (activity instanceof TabMenuActivity){
			TabMenuActivity sc=(TabMenuActivity) activity;
			sc.customizedActionBarTitleAndBack("Sign In", "Back");
		}
		activity.getActionBar().hide();
		// getWidth gives the display width in pixels.
		Display mDisplay=activity.getWindowManager().getDefaultDisplay();
		displayWidth=mDisplay.getWidth();		
		
		
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView,config);
		
		// Any style other than "flat" swaps in drawable backgrounds for the fields and buttons,
		// replacing the colours set by ColorChanger.
		if(!config.UIStyle.equalsIgnoreCase("flat")){
			username.setBackgroundResource(R.drawable.white_button);
			password.setBackgroundResource(R.drawable.white_button);
			signInButton.setBackgroundResource(R.drawable.user_sign_in);
			registerButton.setBackgroundResource(R.drawable.user_new_account);
			if (cancelButton!=null)
				cancelButton.setBackgroundResource(R.drawable.user_cancel);
		}
		return mainView;
	}
	/**
	 * HideReturnsTransformationMethod shows the password as typed; PasswordTransformationMethod
	 * masks it again.
	 */
	private void togglePasswordView(boolean value){		
		   showPassword = value;
		   Log.e("","showpassword="+value);
		   if (showPassword) {
			    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			   }
			   else{
				   password.setTransformationMethod(PasswordTransformationMethod.getInstance());					  
			   }
	}
	
	/**
	 * Builds the drawer entries, binds one adapter to the standard list and, if used, to the
	 * custom list, then swaps the sign-in area for the user's first name. It reads the user field,
	 * which is only set after a sign-in.
	 */
	private void displayNewSlidingMenu(SlidingMenuActivity activity){
		final SlidingMenuActivity act=(SlidingMenuActivity) activity;
		navMenuTitles=getResources().getStringArray(R.array.nav_drawer_items);
		navMenuIcons=getResources().obtainTypedArray(R.array.nav_drawer_icons);	
		
		this.setDrawerHeaderListItem(header, child);
		// The activity shares the same list and map objects, not copies.
		act.header=header;
		act.child=child;
		ExpandableListView menuList=(ExpandableListView) act.getMenuList();
		
		
		adapter=new NavDrawerExpendableAdapter(activity,this.header,this.child);
		adapter.notifyDataSetChanged();
		menuList.setAdapter(adapter);
		int i;
		// Every group is expanded at bind time; with the group click consumed, they stay expanded.
		for (i=0;i<adapter.getGroupCount();i++){
			menuList.expandGroup(i);
		}

		// group headers are not collapsible
		menuList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}			
		});
		// The custom menu shares the same adapter, so both lists show the same entries.
		if (act.isUsingCustomMenu){
			ExpandableListView customMenuList=(ExpandableListView) act.getCustomMenuList();
			customMenuList.setAdapter(adapter);
			for (i=0;i<adapter.getGroupCount();i++){
				customMenuList.expandGroup(i);
			}
			
			customMenuList.setOnGroupClickListener(new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					return true;
				}			
			});
		}		
		// Hides the sign-in area and shows the user's first name in its place.
		RelativeLayout signInContainer=act.getSignInContainer();
		Log.e(TAG,"SIGN IN CONTAINERRRRR = "+signInContainer);
		
		signInContainer.setVisibility(View.GONE);
		TextView username=act.getUsername();
		Log.e(TAG,"USERNAME = "+username);
		Log.e(TAG,"USERNAME = "+user.firstName);

		username.setText(user.firstName);
		username.setVisibility(View.VISIBLE);
		act.getSignInContainer().setVisibility(View.GONE);			
	}
	
	/**
	 * Fills three groups from fixed indices of navMenuTitles and navMenuIcons, which need at least
	 * 13 entries (index 12 is read). getResourceId(i, -1) yields -1 where an entry is not a
	 * resource. Example: signed out, commerce and outlet finder on, directory off, sign-in on
	 * gives group 0 = [index 0], group 1 = [1, 3, 4], group 2 = [5].
	 */
	protected void setDrawerHeaderListItem(
			List<NavDrawerItem> header,
			HashMap<NavDrawerItem, List<NavDrawerItem>> child) {
		// Reads the user from preferences rather than the field; null means no one is signed in.
		User user=Util.getUserFromPreference(this.getActivity());

		NavDrawerItem item0=new NavDrawerItem(navHeaderTitles[0],0,false,null,false);
		NavDrawerItem item1=new NavDrawerItem(navHeaderTitles[1],0,false,null,false);		
		NavDrawerItem item2=new NavDrawerItem(navHeaderTitles[2],0,false,null,false);
		

		header.add(item0);
		header.add(item1);
		header.add(item2);
		
		List<NavDrawerItem> child1=new ArrayList<NavDrawerItem>();
		NavDrawerItem listItemLatestOffer=new NavDrawerItem(navMenuTitles[0],navMenuIcons.getResourceId(0, -1),0);
		child1.add(listItemLatestOffer);
		
		// The received-offer entry needs both a signed-in user and geofence promos not disabled.
		if (user!=null){
			NavDrawerItem listItemReceivedOffer=new NavDrawerItem(navMenuTitles[9],navMenuIcons.getResourceId(9, -1),9);		
			if(!config.geofencePromoDisabled){
				child1.add(listItemReceivedOffer);	
			}	
		}	
		child.put(header.get(0), child1);
		
	
		List<NavDrawerItem> child2=new ArrayList<NavDrawerItem>();
		NavDrawerItem listItemMenu=new NavDrawerItem(navMenuTitles[1],navMenuIcons.getResourceId(1, -1),1);		
		NavDrawerItem listItemCart=new NavDrawerItem(navMenuTitles[3],navMenuIcons.getResourceId(3, -1),3);		
		NavDrawerItem listItemOutlet=new NavDrawerItem(navMenuTitles[4],navMenuIcons.getResourceId(4, -1),4);
		NavDrawerItem listItemDirectory=new NavDrawerItem(navMenuTitles[7],navMenuIcons.getResourceId(7, -1),7);

		
		child2.add(listItemMenu);
		final String layoutPageStyle=config.layoutPageStyle;
		
		if (config.scanQREnabled){
		}	
		
		
	
		
		if (!config.disableCommerce){
			child2.add(listItemCart);
		}	
		if (!config.outletFinderDisable){
			child2.add(listItemOutlet);
		}
		if (config.storeDirectoryEnabled){
			child2.add(listItemDirectory);
		}

		child.put(header.get(1), child2);
		
		List<NavDrawerItem> child3=new ArrayList<NavDrawerItem>();
		// Account and feedback entries are added only when signed in, and the wallet entry only if
		// it is also enabled in config.
		if (user!=null){
			NavDrawerItem listItemMyAccount=new NavDrawerItem(navMenuTitles[10],navMenuIcons.getResourceId(10, -1),10);		
			child3.add(listItemMyAccount);
			NavDrawerItem listItemFeedback=new NavDrawerItem(navMenuTitles[11],navMenuIcons.getResourceId(11, -1),11);		
			child3.add(listItemFeedback);	
			if (config.mobileWalletEnabled){
				NavDrawerItem listItemWallet=new NavDrawerItem(navMenuTitles[12],navMenuIcons.getResourceId(12, -1),12);		
				child3.add(listItemWallet);
			}	
		}
	
		
		// Sign in and sign out both carry index 5; only the label and icon differ, based on
		// whether a stored user exists.
		NavDrawerItem listItemSignInOut;
		if (user==null){
			Log.e("SlidingMenuActivity2","user is null, allow sign in");	
			listItemSignInOut=new NavDrawerItem(navMenuTitles[5],navMenuIcons.getResourceId(5, -1),5);		
		}
		else{
			Log.e("SlidingMenuActivity2","user is not null, allow sign out");		
			listItemSignInOut=new NavDrawerItem("Sign Out",R.drawable.logout,5);		
		}
		
		if (config.signInEnabled){
			child3.add(listItemSignInOut);	
		}	
		
		child.put(header.get(2), child3);		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("","ondestroy in user login fragment");
		// cancel(true) also interrupts a background thread that is still running, and it stops
		// onPostExecute from touching views of a destroyed fragment.
		if ( (loginTextTask!=null) && !loginTextTask.isCancelled()){
			loginTextTask.cancel(true);
		}	if ( (signInTask!=null) && !signInTask.isCancelled()){
			signInTask.cancel(true);
		}
		if ( navMenuIcons!=null ){
			navMenuIcons.recycle();
		}
	}
	@Override
	public void onStart(){
		super.onStart();
		// A text download cancelled in onStop is started again here, as the view is not recreated.
		if ( (loginTextTask!=null) && loginTextTask.isCancelled()){
			// A new instance is needed because an AsyncTask can be executed only once.
			loginTextTask= new DownloadLoginText();
			loginTextTask.execute(config.companyId);
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		// Cancelling on stop means a login never completes after the page leaves the screen; a
		// text download still running starts again in onStart.
		if ( (loginTextTask!=null) && loginTextTask.getStatus() != AsyncTask.Status.FINISHED && !loginTextTask.isCancelled()){
			loginTextTask.cancel(true);
		}
		if ( (signInTask!=null) && !signInTask.isCancelled()){
			signInTask.cancel(true);
		}
	}
	/**
	 * Asks the image loader for size values based on the image ratio. Any exception is only logged
	 * and leaves the result null. On success it sizes the logo to displayWidth by 190 dp, shifted
	 * 30 dp to the left, and then loads the image with R.drawable.empty as placeholder.
	 */
	private class DownloadImageRatio extends AsyncTask<String,Void,Map<String,Integer>>{
		private Map<String,Integer> response;
		private String imageUrl;
		@Override
		protected Map<String, Integer> doInBackground(String... params) {
			try{
				imageUrl=params[0];
				Log.e(TAG,"IMAGE URL= "+imageUrl);
				response=Cache.get().getImageLoader(activity).getImageParamsBasedOnImageRatio(imageUrl,logoImage,displayWidth);
			}
			catch (Exception e){
				Log.e(TAG,"e716="+e.getMessage());
			}
			return response;
		}
		@Override
		protected void onPostExecute(Map<String, Integer> response){
			if (response!=null){
				
				float scale=Util.convertDpToPixels(190, activity);
				
				float left=Util.convertDpToPixels(30, activity);
				
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(displayWidth, (int)scale);
				params.setMargins(-(int)left, 0, 0, 0);
				logoImage.setLayoutParams(params);			
				Cache.get().getImageLoader(activity).displayImage(logoImage,imageUrl,R.drawable.empty,250);
			}
			else{
				Log.e(TAG,"something wrong, response is null");
			}
		}
	}
	
	/**
	 * The negative button only closes the dialog. Settings opens the system settings screen as a
	 * new task and then closes the dialog.
	 */
	private void showTurnOnLocationDialog(){
		Builder ad=new AlertDialog.Builder(activity);
		ad.setTitle("Location Required");
		ad.setMessage("Turn On location Services to allow \"Sample Store\" to determine your location");
		

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}			
		});
		

		ad
		  .setPositiveButton("Setting", 
				   new DialogInterface.OnClickListener(){			    	
			    	@Override
		    		public void onClick(DialogInterface dialog,int id){
		    					    		
			    		Intent dialogIntent=new Intent(android.provider.Settings.ACTION_SETTINGS);
			    		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		
			    		startActivity(dialogIntent);		    		
			    		dialog.cancel();		    		
		    	   	}
		    	}).show();
		}
	/**
	 * Expects params in the order username, password, company id, as passed by the sign-in
	 * listener.
	 */
	private class SignInToApp extends AsyncTask<String,Void,CommandResponse>{
		private CommandResponse response;
		private String username;
		private String password;
		private String companyId;
		@Override
		protected void onPreExecute(){
			spinner.setVisibility(View.VISIBLE);
		}
		@Override
		protected CommandResponse doInBackground(String... params) {
			try{
				username=params[0];
				password=params[1];	
				companyId=params[2];
				// Posted under the keys Email, Password and CompanyId to the security login
				// resource.
				Map<String,Object> loginData=new HashMap<String,Object>();
				loginData.put("Email", username);
				loginData.put("Password",password);
				loginData.put("CompanyId", companyId);
				response=WebserviceAssessor.postData(ResourceManager.getSecurityLogin(),loginData);
			}
			catch (IOException e){
				Log.e(TAG,"e596="+e.getMessage());
				final FragmentActivity act=getActivity();
				if (act!=null){
					act.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Toast t=Toast.makeText(act, act.getText(R.string.internet_error), Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				}
			}
				return response;
		}
		@Override
		protected void onPostExecute(CommandResponse response){
			// The call must succeed and the JSON Status must be "1". Any other status shows the
			// credential error and returns early, so the spinner is hidden here because the last
			// line of the method is skipped.
			if (response!=null && response.success){
				Log.e(TAG,"Msg="+response.message);
				try{
					String json=response.message;
					JSONObject jObject=new JSONObject(json);
					String status=jObject.getString("Status");
						
					if (!status.equalsIgnoreCase("1")){	
						Log.e("","Error log in, pass word problem");
						Toast t=Toast.makeText(getActivity(), getText(R.string.username_password_error), Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						spinner.setVisibility(View.INVISIBLE);
						return;						
					}
					
					
					// The user comes from Data.User in the reply, and a missing key throws the
					// JSONException handled below.
					JSONObject dataObject=jObject.getJSONObject("Data");
					JSONObject userObject=dataObject.getJSONObject("User");					
					user=GetFromJSON.getUser(userObject);
					
					// commit writes synchronously, so the stored user is in place before
					// updateLeftDrawer rebuilds the drawer.
					SharedPreferences preferences=	activity.getSharedPreferences("Login User",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=preferences.edit();					
					String loginUser= Util.getGson().toJson(user,User.class);
					editor.putString("User", loginUser);			
					editor.commit();	
					
					FragmentManager fragmentManager=getFragmentManager();
		        	if (activity instanceof SlidingMenuActivity){			        					        		
						SlidingMenuActivity slideActivity=(SlidingMenuActivity) activity; 					
						slideActivity.updateLeftDrawer();
		        	}
		        	
		        		        	
		        	Log.e(TAG,"id="+user.memberId);

		        	// With forced sign-in, the home tile fragment replaces this page under the tag
		        	// "MOBILE HOME TILE" without going on the back stack. Otherwise the back stack
		        	// is popped, returning to the page that opened sign-in.
		        	if(config.forceSignIn){	
		        		Fragment fragment = new MobileHomeTileFragment2FillByOrder();

						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.frame_container, fragment,"MOBILE HOME TILE");		
						transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
						transaction.commit();
		        	}
		        	else{
						fragmentManager.popBackStack();	
		        	}
		        	Toast.makeText(getActivity(), "Sign in succesful", Toast.LENGTH_SHORT).show();
		        			

				}
				catch (JSONException e){
					Log.e(TAG,"e676="+e.getMessage());
				}
				catch (Exception e){
					Log.e(TAG,"e679="+e.getMessage());
				}
			}		
			
			spinner.setVisibility(View.INVISIBLE);
		}
		@Override
		protected void onCancelled(){
			spinner.setVisibility(View.INVISIBLE);
		}

	}
	
	private class DownloadLoginText extends AsyncTask<String,Void,CommandResponse>{
		private CommandResponse response;
		private String companyId;
		
		@Override
		protected void onPreExecute(){
			spinner.setVisibility(View.VISIBLE);
		}
		@Override
		protected CommandResponse doInBackground(String... params) {
			companyId=params[0];
			
			try {
				// Each exception type is only logged, a non-200 status (IllegalArgumentException from
				// getData) too. A null response leaves the default texts in place.
				response=WebserviceAssessor.getData(ResourceManager.getLoginText(companyId),null);
			} catch (ClientProtocolException e) {	
				Log.e(TAG,"e347="+e.getMessage());
			} catch (IOException e) {
				Log.e(TAG,"e349="+e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG,"e351="+e.getMessage());
			}
			
			return response;
		}
		@Override
		protected void onPostExecute(CommandResponse response){
			if (response!=null && response.success){
				
				Log.e("","msg="+response.message);
				try{
					String json=response.message;					
					Log.e("","msg="+json);
					
					// WelcomeText and FooterText are themselves JSON strings, so each is parsed a
					// second time to read its Description. optString gives "" when it is missing,
					// which then clears the view.
					JSONObject responseObject=new JSONObject(json);
					JSONObject dataObject=responseObject.getJSONObject("Data");
					String strWelcome=dataObject.getString("WelcomeText");				
					String strObject=dataObject.getString("FooterText");
					JSONObject welcomeObj=new JSONObject(strWelcome);
					JSONObject footerObj=new JSONObject(strObject);
						
					String welcomeText=welcomeObj.optString("Description");
					String footerString=footerObj.optString("Description");	
					// A literal "null" Description leaves the layout's default text. The welcome
					// text is rendered as HTML, while the footer is shown as plain text.
					if (!welcomeText.equalsIgnoreCase("null")){
						signInTextView.setText(Html.fromHtml(welcomeText));						
					}	
					if (!footerString.equalsIgnoreCase("null")){
						footerText.setText(footerString);
					}	
				}
				catch (JSONException e){
					Log.e(TAG,"e381="+e.getMessage());
					signInTextView.setVisibility(View.GONE);
					footerText.setVisibility(View.GONE);
				}	
			}
			spinner.setVisibility(View.INVISIBLE);
		}
		@Override
		protected void onCancelled(){
			spinner.setVisibility(View.INVISIBLE);
		}
	}
	
}
