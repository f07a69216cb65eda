/*
 * Shows scan instructions and a button that opens CameraActivity for a result, tagging the intent
 * with the kind of menu activity hosting it. Each scanned value returned in onActivityResult
 * starts its own background lookup of product detail by company id and code, with the spinner
 * shown while it runs. A found product is copied from the JSON into a Product, serialized with
 * Gson and passed to a detail fragment chosen from the config's thumbnail type, which replaces the
 * frame container. Any failure shows a not-found dialog, and onStop and onDestroy cancel every
 * tracked lookup.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerFragment extends Fragment {
	
	private static String TAG = ScannerFragment.class.getCanonicalName();
	
	private FragmentActivity activity;
	private DownloadProductDetail task;
	/**
	 * Holds every lookup started from scan results so they can all be cancelled; the task field
	 * only points at the most recent one.
	 */
	private List<DownloadProductDetail> tasks = new ArrayList<DownloadProductDetail>();
	private Button scanNow;
	private ProgressBar spinner;
	private TextView scanInstruction, insOne, insTwo, insThree;
	private String result;
	private int dispWidth, dispHeight;
	private AppConfig config;
	private View mainView;
	
	/**
	 * Activity and config are captured here, before onCreateView reads config.appFont and
	 * config.buttonTheme, and they are reused by the button listener and the lookups.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String pageStyle = config.layoutPageStyle;
		mainView = inflater.inflate(R.layout.scanner_fragment, container, false);
		
		result = activity.getString(R.string.scan_result);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.scanner_layout), fontType);
		Util.changeButtonColor(activity, mainView.findViewById(R.id.scan_layout), config.buttonTheme);
				
		scanInstruction = (TextView)mainView.findViewById(R.id.scan_instruction); 
		insOne = (TextView) mainView.findViewById(R.id.ins_one);
		insTwo = (TextView) mainView.findViewById(R.id.ins_two);
		insThree = (TextView) mainView.findViewById(R.id.ins_three);
		scanNow = (Button)mainView.findViewById(R.id.scan_button);

		scanNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra tells CameraActivity which host launched it: "SEARCH" for the tab
				// menu, "SLIDING" for the sliding menu, and no extra for any other activity.
				Intent intent = new Intent(activity,CameraActivity.class);
				if(activity instanceof TabMenuActivity){
					intent.putExtra("Origin Activity", "SEARCH");
				}else if(activity instanceof SlidingMenuActivity){
					intent.putExtra("Origin Activity", "SLIDING");
				}
				// Calling startActivityForResult on the fragment sends the result back to this
				// fragment's onActivityResult.
				startActivityForResult(intent,0);
			}
		});
		
		DisplayMetrics dMetrics = getActivity().getResources().getDisplayMetrics();
		dispWidth = dMetrics.widthPixels;
		dispHeight = dMetrics.heightPixels;
		
		spinner=(ProgressBar)mainView.findViewById(R.id.progressBar1);
		spinner.invalidate();
		
		// Wraps the existing instruction text in b tags and renders it through Html.fromHtml so it
		// shows in bold.
		String uppercase = (String)scanInstruction.getText();
		String bold = "<b>"+uppercase+"<b>";
		scanInstruction.setText(Html.fromHtml(bold));
		
		if(activity instanceof SlidingMenuActivity){
			((SlidingMenuActivity)activity).customizedActionBarTitleAndSlideInMenu("Scan Code");
		}else if(activity instanceof TabMenuActivity){
			((TabMenuActivity)activity).customizedActionBarTitleAndBack("Scan Code", "Back");
		}
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
		
		return mainView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e(TAG, "requestCode = "+requestCode);
		// Only RESULT_OK is handled, so a cancelled scan leaves the screen unchanged; requestCode
		// is logged but not compared.
		if(resultCode == Activity.RESULT_OK){
			Log.e(TAG, "resultCode = "+resultCode);
			String[] datas = intent.getStringArrayExtra("scanData");
			int scanMode = intent.getIntExtra("scanMode", 0);
			
			String barcodeData = "";
			// One task starts per scanned value and each is kept in the list, so onStop
			// and onDestroy can cancel all of them. An empty array starts nothing.
			for(String data : datas){
				Log.e(TAG, "Data onActivityResult = "+data);
				barcodeData = data;
				task = new DownloadProductDetail();
				task.execute(barcodeData);
				tasks.add(task);
			}
			
		}
		
	}
	
	/**
	 * Each instance handles one code: onPreExecute shows the spinner, doInBackground calls the web
	 * service, and onPostExecute either opens the detail fragment or shows the dialog.
	 */
	private class DownloadProductDetail extends AsyncTask<String, Void, CommandResponse>{
		/**
		 * Kept as a field so doInBackground can return it after the catch block; it stays null
		 * when the call throws.
		 */
		private CommandResponse response;
		
		@Override
		protected void onPreExecute() {
			Log.e(TAG, "INSIDE PRE EXECUTE");
			spinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				String ean = params[0];

				// On IOException or a non-200 answer (an unknown code) the response stays null, so
				// onPostExecute hides the spinner and shows the not-found dialog.
				response = WebserviceAssessor.getData(ResourceManager.getProductDetail(config.companyId, ean), null);
			} catch (IOException | IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(CommandResponse response){
			// A failed or missing response hides the spinner and shows the not-found dialog.
			if(response != null && response.success){
				// The message carries the raw JSON body, which must hold a Data object containing
				// a Product object.
				String json = response.message;
				try{
					Log.e(TAG, "ANEH = "+json);
					// getJSONObject throws JSONException for a missing key, so a body without Data
					// or Product ends in the catch block and the not-found dialog.
					JSONObject jObject = new JSONObject(json);
					JSONObject dataObject = jObject.getJSONObject("Data");
					JSONObject product = null;
					if(dataObject != null){
						product = dataObject.getJSONObject("Product");
						if(product != null){
							Product prod = new Product();
							
							// Each getter throws on an absent or mistyped field, so one missing
							// key sends the whole product to the dialog; Price is read as a double
							// and narrowed, so 12.5 becomes 12.5f.
							prod.allowDelivery = product.getBoolean("AllowDelivery");
							prod.allowPickup = product.getBoolean("AllowPickup");
							prod.attributeSetId = product.getString("AttributeSetId");
							prod.brand = product.getString("Brand");
							prod.description = product.getString("Description");
							prod.id = product.getString("Id");
							prod.isActive = product.getBoolean("IsActive");
							prod.isSearchable = product.getBoolean("IsSearchable");
							prod.name = product.getString("Name");
							prod.price = (float)product.getDouble("Price");
							prod.priceSetId = product.getString("PriceSetId");
							prod.primaryImageUrl = product.getString("PrimaryImageUrl");
							prod.shippingSetId = product.getString("ShippingSetId");
							prod.sku = product.getString("Sku");
							prod.tags = product.getString("Tags");
							prod.balance = product.getInt("Balance");
							//Set the product type based on the config and put to the frame container
							AppConfig config = Util.getConfigFromPreference(activity);
							int choosenType = config.productThumbType;
							Fragment fragment;
							
							// Only the PRICE type opens ProductDetailVersionTwoFragment; any other
							// result of getType uses ProductDetailFragment.
							Flag.ProductType proType = Flag.ProductType.getType(choosenType);
							if(proType == Flag.ProductType.PRICE){
								fragment = new ProductDetailVersionTwoFragment();
							}else{
								fragment = new ProductDetailFragment();
							}
							
							// The product travels as a JSON string in the argument bundle under
							// the key "choosenProduct".
							Gson gson = new Gson();
							String choosenProduct = gson.toJson(prod);
							
							Bundle bundle = new Bundle();
							bundle.putString("choosenProduct", choosenProduct);
							
							fragment.setArguments(bundle);
							
							// The detail replaces the frame_container content with slide
							// animations and is added to the back stack, so Back returns to the
							// scanner; when several scans succeed, each commits its own
							// transaction.
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
							transaction.replace(R.id.frame_container, fragment,"Product Detail");
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}else{
						showAlertDialog();
					}
				}catch(JSONException e){
					Log.e(TAG, e.getMessage());
					showAlertDialog();
				}
			}else{
				showAlertDialog();
			}

			// Runs after every outcome, including the dialog paths; with several lookups running,
			// the first to finish hides the spinner while the others continue.
			spinner.setVisibility(View.GONE);
		}

		/**
		 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the spinner is
		 * hidden here.
		 */
		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The dialog is built on the activity captured in onCreate, and its close button only
	 * dismisses it.
	 */
	private void showAlertDialog(){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("No Product Found");
		ad.setMessage("The product for the QR code you scanned was not found");
		
		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		for(DownloadProductDetail t : tasks){
			if(t != null && t.isCancelled() == false){
				t.cancel(true);
			}
		}
		tasks.clear();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		for(DownloadProductDetail t : tasks){
			if(t != null && t.isCancelled() == false){
				t.cancel(true);
			}
		}
		tasks.clear();
	}
}
