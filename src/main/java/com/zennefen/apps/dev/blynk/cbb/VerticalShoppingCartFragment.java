/*
 * Shows the saved cart for the current company in a vertical list, totals it with a 7% tax, and
 * lets a signed-in user move on to checkout. The view is built in onCreateView, which also starts
 * up to three kinds of background work: a loyalty-point lookup for the taxed total, a download of
 * the receipt footer text, and, when a banner URL is set, a two-step banner load that first
 * measures the image and then shows it. The config, company id and user are read from stored
 * preferences each time the view is created. Only the footer task is kept in a field, so it is the
 * one that onStop, onStart and onDestroy cancel or restart.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.adapter.ShoppingCartVerticalAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.CustomListView;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalShoppingCartFragment extends Fragment{

	private static String TAG = VerticalShoppingCartFragment.class.getCanonicalName();
	private Activity activity;
	private View mainView;
	private Button confirmButton;
	private CustomListView shoppingList;
	private List<Product> cartProducts;
	private User user;
	private int actualScreen;
	private TextView totalNumber, totalMerchandise, totalPoints, totalText;
	private AppConfig config;
	private String companyId;
	/**
	 * Cart total including tax. It is written in onCreateView before the loyalty task starts, and
	 * that task reads it on its background thread.
	 */
	private double numTotalOrder;
	private ProgressBar spinner;
	private TextView receiptFooter;
	/**
	 * The only background task the lifecycle callbacks track. onStart replaces it with a new
	 * instance after a cancel.
	 */
	private DownloadReceiptFooter task;
	/**
	 * Display width in pixels, captured in onCreateView and used to size the banner to full width.
	 */
	private int displayWidth;
	private ImageView logoImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "in redesign shopping cart frage");
		mainView = inflater.inflate(R.layout.shopping_cart_vertical, container, false);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
		companyId = config.companyId;
		Util.showTabMenu(getActivity());
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.shopping_cart_redesign_layout), fontType);
		Util.changeButtonColor(activity, mainView.findViewById(R.id.info_container), config.buttonTheme);
		// A null user means nobody is signed in. The confirm handler checks this captured value,
		// so a sign-in takes effect here only when the view is created again.
		user = Util.getUserFromPreference(activity);

		confirmButton = (Button) mainView.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("", "is user null in Redesign shopping cart frag?");
				if(user == null){
					Log.e("", "is null");
					showSignInAlertDialog();
				}
				else{
					Log.e("", "is not null");
					// The cart is read again at click time rather than reusing the list loaded
					// below, so the check sees the stored cart as it is when the button is
					// pressed.
					List<Product> cartProducts = Util.getCartListFromPreference(activity, companyId);
					if(cartProducts != null){
						if(!cartProducts.isEmpty()){
							// Checkout is added to the back stack, so Back returns to the cart.
							Fragment fragment = new CheckoutFragment();
							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction transaction=fragmentManager.beginTransaction();
							transaction.replace(R.id.frame_container, fragment);
							transaction.addToBackStack(null);
							transaction.commit();
						}
						else{
							showAlertDialog();
						}
					}
					else{
						showAlertDialog();
					}
				}
			}});

		// Keeps only the screen size bits of the configuration (small, normal, large or xlarge),
		// which the adapter receives.
		actualScreen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		shoppingList = (CustomListView)mainView.findViewById(R.id.list_shopping_cart);
		shoppingList.setExpanded(true);
		cartProducts = Util.getCartListFromPreference(activity, companyId);
		ShoppingCartVerticalAdapter adapter = new ShoppingCartVerticalAdapter(activity, cartProducts, actualScreen);
		shoppingList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		totalNumber = (TextView) mainView.findViewById(R.id.total_number);
		int items = 0;
		numTotalOrder = 0;
		// A missing cart counts as zero items and a zero total.
		if(cartProducts != null){
			items = cartProducts.size();	
			for(Product prod: cartProducts){
				// Each product adds its price once; no quantity is applied here.
				numTotalOrder += prod.price;
			}

		}else{
			numTotalOrder = 0;
		}
		
		double gst = 7;
		// Adds 7% on top. For example, prices 10.00 and 5.00 sum to 15.00, which becomes 15.00 +
		// 1.05 = 16.05.
		numTotalOrder = numTotalOrder + ((numTotalOrder*gst)/100);
		totalMerchandise =(TextView) mainView.findViewById(R.id.total_merchandise);
		// Zero and one both take the singular, giving "0 item" and "1 item"; two or more give, for
		// example, "2 items".
		if(items==1|items==0){
			totalMerchandise.setText(items+" item");
		}else{
			totalMerchandise.setText(items+" items");
		}

		String currency = config.currencySymbol;
		// The US locale with exactly two decimals gives a dot decimal and comma grouping, so
		// 1234.5 shows as "1,234.50" after the currency symbol and a space.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		String formatTotalOrder = nf.format(numTotalOrder);
		totalNumber.setText(currency + " "+ formatTotalOrder);
		totalNumber.setTypeface(totalNumber.getTypeface(), Typeface.BOLD);
		
		totalPoints = (TextView) mainView.findViewById(R.id.total_points);
		// calculate loyalty points
		DownloadLoyaltyPoints calculatePoint = new DownloadLoyaltyPoints();
		// Started after numTotalOrder holds the taxed total, which the task sends to the points
		// service. totalPoints is already looked up, so the result has a view to fill.
		calculatePoint.execute();

		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		receiptFooter = (TextView) mainView.findViewById(R.id.receipt_footer);
		// download text footer 
		task = new DownloadReceiptFooter();
		// spinner and receiptFooter are looked up just before, since onPreExecute shows the
		// spinner at once and onPostExecute writes the footer.
		task.execute(companyId); 
		
		totalText = (TextView) mainView.findViewById(R.id.total_text);
		totalText.setTypeface(totalText.getTypeface(), Typeface.BOLD);
		
		Display mDisplay = activity.getWindowManager().getDefaultDisplay();
		// Display.getWidth gives the width in pixels; the banner is stretched to this width.
		displayWidth = mDisplay.getWidth();
		logoImage = (ImageView) mainView.findViewById(R.id.logo_image);
		String url = config.receiptBannerImage;
		Log.e(TAG, "URL= "+url);
		// The banner load runs only for a non-null URL that is neither empty nor the text "null".
		if(url!=null&&(!url.equalsIgnoreCase("null")&&!url.equalsIgnoreCase("")&&!url.isEmpty())){

			DownloadImageRatio imageLoader = new DownloadImageRatio();
			imageLoader.execute(url);
		}

		// Sets the "My Cart" title through whichever of the two menu activities hosts this
		// fragment; any other host keeps its title.
		if(activity instanceof SlidingMenuActivity){
			((SlidingMenuActivity) activity).customizedActionBarTitleAndSlideInMenu("My Cart");
		}else if(activity instanceof TabMenuActivity){
			((TabMenuActivity) activity).customizedActionBarTitle("My Cart");
		}
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
		return mainView;
	}

	/**
	 * Shown when the stored cart is null or empty at checkout time. The single button just closes
	 * it.
	 */
	private void showAlertDialog(){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("No Checkout Items");
		ad.setMessage(R.string.checkout_alert);
		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Shown when no user is stored. Sign in swaps in the login screen on the back stack; Cancel
	 * just closes the dialog.
	 */
	private void showSignInAlertDialog(){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Sign in required");
		ad.setMessage(R.string.sign_in_alert);
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		ad.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.e(TAG, "POSITIVE BUTTON");
				Fragment fragment = new UserLoginFragment();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction=fragmentManager.beginTransaction();
				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
				dialog.cancel();
			}
		}).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(task !=  null){
			if(!task.isCancelled()){
				// cancel(true) also interrupts the background thread if the request is still
				// running.
				task.cancel(true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A download cancelled in onStop is started again here, as the view is not recreated.
		if (task != null && task.isCancelled()) {
			task = new DownloadReceiptFooter();
			task.execute(companyId);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(task !=  null){
			// Only a task that is still pending or running is cancelled, which marks it for
			// onStart to replace. A finished task is left as is and is not downloaded again.
			if(task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()){
				task.cancel(true);
			}
		}
	}

	/**
	 * Fetches the receipt footer text for the company id passed as the first execute argument and
	 * shows it under the cart, with the spinner visible while it runs.
	 */
	private class DownloadReceiptFooter extends AsyncTask<String, Void, CommandResponse>{


		private CommandResponse response;
		private String companyId;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {

			companyId = params[0];
			try {
				// Any failure is logged and leaves response null, which onPostExecute treats as
				// nothing to show.
				response = WebserviceAssessor.getData(ResourceManager.getReceiptFooterText(companyId), null);
			} catch (ClientProtocolException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));

			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if(response != null){
				if(response.success){
					try {	

						String json = response.message;
						// Expects a JSON object whose "Data" object holds a "Description" string.
						// Any parse error is logged and leaves the footer unchanged.
						JSONObject dataObj = new JSONObject(json);
						JSONObject taskObject = dataObj.getJSONObject("Data");

						String footerString = taskObject.optString("Description");
						// optString returns "" when the key is absent. The text "null" is skipped,
						// so it never appears as the footer.
						if(!footerString.equalsIgnoreCase("null")){
							receiptFooter.setText(footerString);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
					
				}
			}
			// The spinner is hidden whether or not the request succeeded.
			spinner.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after a cancel, so the spinner is hidden on that path
			// too.
			spinner.setVisibility(View.GONE);
		}

	}

	/**
	 * Asks the points service how many loyalty points the taxed order total earns, and writes "N
	 * points" into totalPoints. On any failure the view keeps its layout text.
	 */
	private class DownloadLoyaltyPoints extends AsyncTask<Void, Void, CommandResponse>{

		private CommandResponse response;

		@Override
		protected CommandResponse doInBackground(Void... param) {
			try {
				response = WebserviceAssessor.getData(ResourceManager.calculatePoint(numTotalOrder), null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if(response != null){
				if(response.success){
					try {
						String json = response.message;
						JSONObject dataObj = new JSONObject(json);
						// "Data" must be readable as an int; otherwise JSONException is thrown and
						// only logged.
						int data = dataObj.getInt("Data");
						totalPoints.setText(data+" points");

					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}

				}
			}
		}

	}

	/**
	 * Second step of the banner load. It hands the URL to the shared image loader to fill
	 * logoImage, with R.drawable.empty as the placeholder; its result is not used.
	 */
	private class DownloadLogoImage extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try{
		
				String imageUrl = (String) params[0];
				Cache.get().getImageLoader(activity).displayImage(logoImage, imageUrl, R.drawable.empty, 220);
			} catch(Exception e){
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object map) {

		}
	}

	/**
	 * First step of the banner load. It gets the image's height and width from the shared loader,
	 * sizes logoImage to the full display width at the same aspect ratio, then starts
	 * DownloadLogoImage for the same URL.
	 */
	private class DownloadImageRatio extends AsyncTask<String, Void, Map<String, Integer>> {

		private String imageUrl;
		private Map<String, Integer> response;

		@Override
		protected Map<String, Integer> doInBackground(String... params) {
			try{

				imageUrl = params[0];
				Log.e(TAG, "IMAGE URL= "+imageUrl);
				response = Cache.get().getImageLoader(activity).
						getImageParamsBasedOnImageRatio(imageUrl, logoImage, displayWidth);
			} catch(Exception e){
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Map<String, Integer> response) {
			if( response == null ){
				Log.e(TAG, "something wrong");
			} else {
				Integer height = response.get("Image Height");
				Integer width = response.get("Image Width");
				// Height follows the aspect ratio. For example, a 1200 px wide, 300 px high image
				// on a 1080 px wide display gives 300/1200*1080 = 270 px.
				float scale = ((float)height/width)*displayWidth;
				Log.e(TAG, "SCALE = "+scale);
				// The params type has to match logoImage's parent layout for the size to apply.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, (int)scale);
				logoImage.setLayoutParams(params);
				// Started only after the size is set, so the image is drawn into the already-sized
				// view.
				DownloadLogoImage image = new DownloadLogoImage();
				image.execute(imageUrl);
			}
		}
	}
}
