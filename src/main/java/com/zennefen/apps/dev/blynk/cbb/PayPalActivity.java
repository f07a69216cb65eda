package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.PayPalResponse;
import com.zennefen.apps.dev.blynk.cbb.bean.Paypal;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalActivity extends Activity {

	private static final String TAG = PayPalActivity.class.getCanonicalName();
	// Will determine whether the user cancelled the current paypal payment or not,
	// from the result of the payment activity.
	private boolean paymentStatus;
	private Float value;
	private ImageView continueShopping;
	private DisplayMetrics displayMetrics;

	// Environment used by the PayPal SDK
	private String CONFIG_ENVIRONMENT = "mock";
	private Order order;
	// Id of PayPal activity.
	public static final int REQUEST_CODE_PAYMENT = 1;
	private String originActivity;
	private String orderNumber;
	private WebView webView;
	private int choosenTheme;
	private AppConfig appConfig;
	private Paypal paypal;
	private String clientId;
	/* PayPal SDK configuration */
	private PayPalConfiguration config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Read the app configuration from preference *
		 * and apply its theme to this activity       */
		appConfig = Util.getConfigFromPreference(this);		
		// choosenTheme will determine the color of screen.
		choosenTheme = appConfig.theme;
		Util.setDynamicTheme(choosenTheme, this);
		setContentView(R.layout.receipt_order_fragment);
		// Get the originActivity, is it the TabActivity or SlidingActivity.
		originActivity = getIntent().getStringExtra("origin");
		order = Util.getOrderFromPreference(this);
		if (order == null) {
			finish();
			return;
		}
		paypal = Util.getPaypalFromPreference(this);
		Log.e(TAG, "paypal object=" + paypal);
		Log.e(TAG, "paypal.clientId=" + paypal.clientId);
		clientId = paypal.clientId;
		config = new PayPalConfiguration()
			    .environment(CONFIG_ENVIRONMENT)
			    .clientId(clientId)
			    .merchantName(appConfig.companyName)
			    .merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
			    .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"));	
		Intent intent = new Intent(this, PayPalService.class);	
		// send the same configuration for restart resiliency
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);	
		startService(intent);
		/* Format the total value into 2 decimal points and store it */
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		// DecimalFormat "#.##" rounds the total to at most two decimals, e.g. 19.999 becomes "20"
		// and 19.5 stays "19.5". The same rounded value is charged through PayPal and sent to the
		// server as PaymentAmount, so both always carry one amount. US symbols keep the dot that
		// Float.valueOf reads whatever the device locale.
		value = Float.valueOf(twoDForm.format(order.total));		
		// totalOrder,currency and orderNumber will be used in PayPal's payment activity
		String totalOrder = Float.toString(value);
		String currency = appConfig.currencyCode;
		orderNumber = "Order#" + order.invoiceNo;		
		webView = (WebView) findViewById(R.id.receipt_info);
		continueShopping = (ImageView) findViewById(R.id.button_continue);
		// Check the metrics of the device's screen  
		displayMetrics = getResources().getDisplayMetrics();
		// Scale the button size to the screen.
		float originWidth = (float) 400;
		float originHeight = (float) 200;
		// The button is sized against a 640x1136 reference screen, with each axis scaled on its
		// own. For example, a 1080x1920 screen gives 400/640*1080 = 675 px wide and 200/1136*1920
		// ≈ 338 px high.
		float width = (originWidth / (float) 640) * (float) displayMetrics.widthPixels;
		float height = (originHeight / (float) 1136) * (float) displayMetrics.heightPixels;
		// Set the layout params to fit the size of the screen, to make sure that things looks nice.
		// Also to determine the alignment of the button "Continue" and put it to exactly on that place.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height); 
		// -1 is RelativeLayout.TRUE for this rule.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		params.addRule(RelativeLayout.BELOW, webView.getId());
		continueShopping.setLayoutParams(params);
		// The button stays hidden until the server answers the payment confirmation;
		// onBackPressed does nothing, so this button is the way out after a payment.
		continueShopping.setVisibility(View.INVISIBLE);
		/**
		 * Listen to a click on the button "Continue" 
		 */
		continueShopping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				Intent backIntent = null;
				// Determine to go back to TabMenuActivity or SlidingMenuActivity
				if(originActivity.equalsIgnoreCase("TAB")) {
					backIntent = new Intent(PayPalActivity.this, TabMenuActivity.class);
				} else if(originActivity.equalsIgnoreCase("SLIDING")) {
					backIntent = new Intent(PayPalActivity.this, SlidingMenuActivity.class);
				}
				// CLEAR_TASK together with NEW_TASK drops the existing task, so Back from the menu
				// cannot return to this payment screen.
				backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				/* Start the activity of back Intent */
				startActivity(backIntent);
				finish();						
			}
		});
		/**
		 * Whenever this page is launched/instantiated, start PayPal activity.			
		 * PAYMENT_INTENT_SALE will cause the payment to complete immediately.
	     */	
		PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(totalOrder), currency, orderNumber, PayPalPayment.PAYMENT_INTENT_SALE);
		Intent buyingIntent = new Intent(this, PaymentActivity.class);
		/* pass the payment to the PayPal activity */
		buyingIntent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
		/* Start the PayPal window */
		if (savedInstanceState == null) {
			startActivityForResult(buyingIntent, REQUEST_CODE_PAYMENT);
		}
		
		String fontPath = Util.getFontType(appConfig.appFont);
		/* Apply the configured font to the entire layout of this page */
		Util.applyFont(this, findViewById(R.id.receipt_container), fontPath);
		/* Apply the configured button color to the entire layout of this page */
		Util.changeButtonColor(this, findViewById(R.id.receipt_container), appConfig.buttonTheme);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Getting intent request code with the resultCode REQUEST_CODE_PAYMENT.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// If the payment has been approved, send the response to the server and change the state of the payment there.
				PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);				
				if (confirm != null) {
					try {
						Log.e("paymentExample", confirm.toJSONObject().toString(4));
						// The confirmation is printed to an indented string and parsed back. It
						// must hold "response", "client" and "response_type"; if a key is missing,
						// a JSONException is logged and nothing else happens.
						String payment = confirm.toJSONObject().toString(4);
						// Put returned json string to a json object.
						JSONObject jObject = new JSONObject(payment);
						JSONObject response = jObject.getJSONObject("response");
						JSONObject client = jObject.getJSONObject("client");
						String responseType = jObject.getString("response_type");
						// Put the value of json object to java object
						PayPalResponse ppResponse = new PayPalResponse();
						ppResponse.state = response.getString("state");
						ppResponse.id = response.getString("id");
						ppResponse.createTime = response.getString("create_time");
						ppResponse.intent = response.getString("intent");
						ppResponse.platform = client.getString("platform");
						ppResponse.paypalSdkVersion = client.getString("paypal_sdk_version");
						ppResponse.productName = client.getString("product_name");
						ppResponse.environment = client.getString("environment");
						ppResponse.responseType = responseType;
						// Set the status of payment, to true.
						paymentStatus = true;
						// After that we do some checking and place the order
						if(ppResponse.state.equalsIgnoreCase("approved")) {
							// The cart and order are cleared before the server answers, and
							// cleared again on Status 1; removing keys that are already gone has
							// no effect.
							removeOrderAndShoppingCart();
							// confirm the payment with the server
							new ConfirmedPaypal().execute(ppResponse);
							// download the receipt confirmation text
							new DownloadReceiptText().execute();
						}
					} catch (JSONException e) {
						Log.e("paymentExample",
								"an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("paymentExample", "The user canceled.");
				// Cancelling finishes this activity, and onDestroy then stops the PayPal service.
				paymentStatus = false;
				// finish this activity
				finish();
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(
						"paymentExample",
						"An invalid Payment was submitted. Please see the docs.");
				finish();
			}
		}
	}
	
	/**
	 * Back is swallowed on purpose so the payment flow cannot be left halfway.
	 */
	@Override
	public void onBackPressed() {
		/* Keep the user in this page, don't let him going anywhere */	
		
	}

	/**
	 * AsyncTask for confirming the PayPal payment with the server.
	 */
	private class ConfirmedPaypal extends AsyncTask<PayPalResponse, Void, CommandResponse> {
		
		private CommandResponse response;
		private PayPalResponse ppResponse;
		private BlynkProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			/* Display the custom progress view */
			progressDialog = BlynkProgressDialog.show(PayPalActivity.this,
					"title", "message");
		}

		@Override
		protected CommandResponse doInBackground(PayPalResponse... params) {
			try {
				// Only the first response passed to execute is used.
				ppResponse = params[0];
				/* Pass all mandatory parameters prepared for payment confirmation */
				Map<String, Object> ppData = new HashMap<String, Object>();			
				ppData.put("CompanyId", appConfig.companyId);
				ppData.put("OrderId", order.orderId);				
				ppData.put("PaymentDescription", orderNumber);				
				ppData.put("PaymentAmount", value);
				ppData.put("PaymentCurrencyCode", appConfig.currencyCode);
				ppData.put("ClientPlatform", ppResponse.platform);
				ppData.put("ClientPaypalSDKVersion", ppResponse.paypalSdkVersion);
				ppData.put("ClientEnvironment", ppResponse.environment);
				ppData.put("ClientProductName", ppResponse.productName);
				ppData.put("ResponseId", ppResponse.id);
				ppData.put("ResponseIntent", ppResponse.intent);
				ppData.put("ResponseState", ppResponse.state);
				ppData.put("ResponseCreateTime", ppResponse.createTime);
				// Date and time of confirmation
				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String str = dateFormat.format(date);
				String[] dateTime = str.split(" ");
				String finalDateTime = dateTime[0].concat("T").concat(dateTime[1]);
				ppData.put("CreatedOn", finalDateTime);
				// On an IOException the response stays null, and onPostExecute dismisses the
				// dialog and shows the Continue button.
				response = WebserviceAssessor.postData(
						ResourceManager.confirmedPaypal(), ppData);
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {		
			if (response != null) {
				if (response.success) {
					try {
						Log.e(TAG, response.message);						
						JSONObject json = new JSONObject(response.message);
						int status = json.getInt("Status");
						Log.e("PAYPAL", "status = " + status);
						// Status 1 from the server means the payment was recorded; the Continue
						// button is shown whatever the answer.
						if (status == 1) {
							removeOrderAndShoppingCart();
							continueShopping.setVisibility(View.VISIBLE);
							progressDialog.dismiss();							
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());						
					}

				}
			}
			continueShopping.setVisibility(View.VISIBLE);
			progressDialog.dismiss();			
		}
	}
	
	/**
	 * When onDestroy is called, stop the whole service.
	 */
	@Override 
    public void onDestroy() {
        // Stops the PayPal service started in onCreate.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }
	
	/**
	 * This method will clear products from shopping cart and remove the stored order.
	 */
	private void removeOrderAndShoppingCart() {
		// Get the shared preference
		SharedPreferences pref = getSharedPreferences("Blynk preference",
				Context.MODE_PRIVATE);
		// Get the company id
		String companyId = Util.getConfigFromPreference(PayPalActivity.this).companyId;		
		SharedPreferences.Editor edit = pref.edit();
		// Remove the shopping cart list
		edit.remove("List shopping cart" + "_" + companyId);
		// Remove the order
		edit.remove("ORDER");
		// Commit those changes made.
		edit.commit();
		/** 
		 * If the shopping cart is empty now, hide the notification of the shopping cart
		 */
		if(originActivity.equals("TAB")) {
			// The cart badge lives in the tab host's layout, not this one, so it is reached
			// through TabMenuActivity.getInstance().
			Activity hostActivity = TabMenuActivity.getInstance();		
			TextView tv = (TextView) hostActivity.findViewById(R.id.shopping_cart_notification);
			List<Product> shopCartList = Util.getCartListFromPreference(hostActivity, companyId);
			// Only a null cart list hides the badge.
			if(shopCartList == null) {
				tv.setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * AsyncTask for downloading text for receipt confirmation.
	 *
	 */
	private class DownloadReceiptText extends AsyncTask<String, Void, CommandResponse> {
		private CommandResponse response;
		private BlynkProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			/* Display the custom progress view */
			progressDialog = BlynkProgressDialog.show(PayPalActivity.this,
					"title", "message");
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				String companyId = appConfig.companyId;
				
				// Loads the Continue button image from appConfig.continueShopping, with
				// R.drawable.empty as the other argument.
				Cache.get().getImageLoader(PayPalActivity.this).
				displayImage(continueShopping, appConfig.continueShopping, R.drawable.empty);
				
				response = WebserviceAssessor.getData(ResourceManager.getReceiptConfirmed(companyId), null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {												
					try {
						String jsonText = response.message;
						// The response is expected to look like {"Data":{"Description":...}},
						// where Description is the receipt HTML.
						String text = new JSONObject(jsonText).getJSONObject("Data").getString("Description");
						// apply the configured font to the receipt html
						String fontPath = appConfig.appFont;
						String htmlString = Util.changedFontHtml(text, fontPath);
						// The HTML is loaded with no base URL, as UTF-8.
						webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
					} catch (JSONException e) {
						Log.e(TAG, "ALOHAAA== " + e.getMessage());
					}	
				} else {
					Log.e(TAG, "something wrong");
				}
			}
			progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {	
			progressDialog.dismiss();
		}	 
	}

	
}
