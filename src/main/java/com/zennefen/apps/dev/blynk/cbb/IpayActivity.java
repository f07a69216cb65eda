/*
 * Runs an iPay88 checkout for the order saved in preferences and then shows its receipt. onCreate
 * loads the config, order, payment settings and user, builds an IpayPayment and starts the
 * checkout activity. onActivityResult reads the outcome from the static result fields and clears
 * the saved order and cart. It then starts two background tasks: ConfirmedIpay posts the
 * transaction to the server and reveals the continue button, and DownloadReceiptText loads the
 * receipt HTML into the WebView. The continue button restarts the originating menu activity as a
 * fresh task.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ipay.Ipay;
import com.ipay.IpayPayment;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Ipay88;
import com.zennefen.apps.dev.blynk.cbb.bean.Ipay88Response;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.ResultDelegate;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IpayActivity extends Activity {

	private final static String TAG = IpayActivity.class.getCanonicalName();
	
	private Order order;
	private Ipay88 ipay;
	private Float value;
	private WebView webView;
	private ImageView continueShopping, logo;
	private String info;
	private User user;
	private String Lang = "ISO-8859-1";
	String backendPostURL = "www.google.com";

	private DisplayMetrics displayMetrics;

	private static final int REQUEST_CODE_PAYMENT = 1;
	
	private int choosenTheme;
	private AppConfig appConfig;
	private String totalOrder, orderNumber, clientId, originActivity;
	/**
	 * These are never assigned in this class; onActivityResult reads resultTitle and resultExtra
	 * once the checkout activity returns.
	 */
	public static String resultExtra, resultInfo, resultTitle;
	public boolean paymentStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appConfig = Util.getConfigFromPreference(this);
		choosenTheme = appConfig.theme;
		Util.setDynamicTheme(choosenTheme, this);
		
		setContentView(R.layout.receipt_order_fragment);
		originActivity = getIntent().getStringExtra("origin");
		order = Util.getOrderFromPreference(this);
		ipay = Util.getIpayFromPreference(this);
		user = Util.getUserFromPreference(this);
		// Without a saved order there is nothing to pay for, so the activity closes before any
		// view is looked up.
		if (order == null) {
			finish();
			return;
		}
		
		// Formats the total with exactly two decimals and US grouping, so 12.5 becomes 12.50 and
		// 1234.567 becomes 1,234.57. This string is used both as the checkout amount and as the
		// Amount field of the confirmation post.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		totalOrder = nf.format(order.total);
		orderNumber = "Order#" + order.invoiceNo;
		
		webView = (WebView) findViewById(R.id.receipt_info);
		continueShopping = (ImageView) findViewById(R.id.button_continue);
		continueShopping.setVisibility(View.INVISIBLE);
		
		displayMetrics = getResources().getDisplayMetrics();

		// scale the button from a 640x1136 reference layout to the screen
		float originWidth = 400f;
		float originHeight = 200f;
		// On a 1080 by 1920 screen this gives 400/640*1080 = 675 pixels wide and 200/1136*1920 ≈
		// 338 pixels high after the int cast.
		float width = originWidth / 640f * displayMetrics.widthPixels;
		float height = originHeight / 1136f * displayMetrics.heightPixels;

		RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(
				(int) width, (int) height);
		imageParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		imageParam.addRule(RelativeLayout.BELOW, webView.getId());

		continueShopping.setLayoutParams(imageParam);
		
		continueShopping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent backIntent = null;

				// The origin extra picks which menu activity to return to. The new-task and
				// clear-task flags drop this activity and the checkout from the back stack.
				if (originActivity.equalsIgnoreCase("TAB")) {
					backIntent = new Intent(IpayActivity.this, TabMenuActivity.class);
				} else if (originActivity.equalsIgnoreCase("SLIDING")) {
					backIntent = new Intent(IpayActivity.this, SlidingMenuActivity.class);
				}

				backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(backIntent);
				finish();
			}
		});

		// savedInstanceState is null only on first creation, so recreating the activity, for
		// example on rotation, does not start a second checkout.
		if (ipay != null && savedInstanceState == null) {
			info = order.invoiceNo;
			Log.e(TAG, "INFOOO, when it's null ipay will freeze = " + info);
			IpayPayment payment = new IpayPayment();
			payment.setMerchantKey(ipay.merchantKey);
			payment.setMerchantCode(ipay.merchantCode);
			payment.setRefNo(order.invoiceNo);
			payment.setAmount(totalOrder);
			payment.setCurrency(appConfig.currencyCode);

			// The invoice number doubles as product description and remark, with a fixed text used
			// when it is empty. The info field keeps whichever value was chosen, for the Remark
			// field of the later confirmation post.
			if (info != null && !info.isEmpty()) {
				payment.setProdDesc(info);
				payment.setRemark(info);
			} else {
				info = "Purchase with Ipay88";
				payment.setProdDesc(info);
				payment.setRemark(info);
			}

			payment.setUserName(user.firstName + " " + user.lastName);
			payment.setUserEmail(user.email);
			payment.setUserContact(user.telephone);
			payment.setCountry(ipay.countryCode);
			payment.setLang(Lang);
			payment.setPaymentId("");
			payment.setBackendPostURL(backendPostURL);

			Intent checkoutIntent = Ipay.getInstance().checkout(payment, this,
					new ResultDelegate());
			// The outcome comes back in onActivityResult under REQUEST_CODE_PAYMENT.
			startActivityForResult(checkoutIntent, REQUEST_CODE_PAYMENT);
		}

		String fontType = Util.getFontType(appConfig.appFont);
		Util.applyFont(this, findViewById(R.id.receipt_container), fontType);
		Util.changeButtonColor(this, findViewById(R.id.receipt_container), appConfig.buttonTheme);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == RESULT_OK) {
				// Only a SUCCESS title with a non-null extra goes on. Any other RESULT_OK outcome
				// leaves the activity open with the continue button still invisible.
				if (resultTitle.equalsIgnoreCase("SUCCESS")) {
					Log.e("Return from ipay88", "PAYMENT SUCCESS");
					if (resultExtra != null) {
						Log.e("Return from ipay88", "Result Extra= " + resultExtra);
						// resultExtra is read as five comma-separated fields: transaction id,
						// reference, amount, remark and auth code. For example,
						// T1,INV9,12.50,INV9,A7 maps extra[0] to transId through extra[4] to
						// authCode.
						String[] extra = resultExtra.split(",");
						
						// The cart and order are cleared from preferences before the confirmation
						// is posted. ConfirmedIpay still works because the order and info are
						// already held in fields.
						removeOrderAndShoppingCart();
						Ipay88Response ipayResponse = new Ipay88Response();
						ipayResponse.transId = extra[0];
						ipayResponse.refNo = extra[1];
						ipayResponse.amount = extra[2];
						ipayResponse.remark = extra[3];
						ipayResponse.authCode = extra[4];

						paymentStatus = true;
						
						new ConfirmedIpay().execute(ipayResponse);
						new DownloadReceiptText().execute();
					}
				}
			} else {
				Log.e("Return from ipay88", "Something wrong happened");
				paymentStatus = false;
				finish();
			}
		} else {
			Log.e("Return from ipay88", "request code not equal 1");
			paymentStatus = false;
		}
	}
	
	/**
	 * Deletes the company's cart key and the ORDER key from shared preferences. For the tab host,
	 * it then hides the cart badge on the running TabMenuActivity when no cart list remains in
	 * preferences.
	 */
	private void removeOrderAndShoppingCart() {
		SharedPreferences pref = getSharedPreferences(
				"Blynk preference", Context.MODE_PRIVATE);
		String companyId = Util.getConfigFromPreference(this).companyId;

		SharedPreferences.Editor editor = pref.edit();
		editor.remove("List shopping cart_" + companyId);
		editor.remove("ORDER");
		editor.commit();
		
		if (originActivity.equals("TAB")) {
			Activity activity = TabMenuActivity.getInstance();
			TextView tv = (TextView) activity.findViewById(R.id.shopping_cart_notification);
			List<Product> shopCartList = Util.getCartListFromPreference(activity, companyId);
			if (shopCartList == null) {
				tv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored, so the user cannot leave this screen with the back key while
		// payment is in progress.
		return;
	}
	
	private class DownloadReceiptText  extends AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;
		private BlynkProgressDialog progressDialog;

		/**
		 * The progress dialog is shown when the task is constructed, not in onPreExecute, so it
		 * appears as soon as onActivityResult creates the task.
		 */
		public DownloadReceiptText() {			
			
			progressDialog = BlynkProgressDialog.show(IpayActivity.this,
					"title", "message");
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				String companyId = appConfig.companyId;
				Cache.get().getImageLoader(IpayActivity.this).displayImage(
						continueShopping,
						appConfig.continueShopping,
						R.drawable.empty);

				response = WebserviceAssessor.getData(
						ResourceManager.getReceiptConfirmed(companyId), null);
			} catch (Exception e) {
				// Errors are only logged. The response then stays null and onPostExecute just
				// dismisses the dialog.
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {
					try {
						String json = response.message;
						// Expects a JSON body with a Data object whose Description holds receipt
						// HTML. The configured font is injected into that HTML before it is loaded
						// into the WebView with no base URL.
						JSONObject object = new JSONObject(json)
						.getJSONObject("Data");
						String description = object
								.getString("Description");
						
						String fontPath = appConfig.appFont;
						description = Util.changedFontHtml(
								description, fontPath);
						
						webView.loadDataWithBaseURL(null, description, 
								"text/html", "UTF-8", null);
					} catch (JSONException e) {
						Log.e(TAG, "ALOHAAA== " + e.getMessage());
					}
				} else {
					Log.e(TAG, "something wrong");
				}
			}
			// The dialog is dismissed on every completion, whether or not the receipt was loaded.
			progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}
	}
	
	private class ConfirmedIpay extends AsyncTask<Ipay88Response, Void, CommandResponse> {

		private CommandResponse response;
		private BlynkProgressDialog progressDialog;
		private Ipay88Response ipayResponse;
		
		@Override
		protected void onPreExecute() {
			progressDialog = BlynkProgressDialog.show(IpayActivity.this,
					"title", "message");
		}

		@Override
		protected CommandResponse doInBackground(Ipay88Response... params) {
			try {
				ipayResponse = params[0];
				
				Map<String, Object> ppData = new HashMap<String, Object>();

				ppData.put("CompanyId", appConfig.companyId);
				ppData.put("OrderId", order.orderId);
				ppData.put("RefNo", ipayResponse.refNo);
				ppData.put("TransId", ipayResponse.transId);
				ppData.put("Amount", totalOrder);
				ppData.put("Remark", info);
				ppData.put("AuthCode", ipayResponse.authCode);

				Date date = new Date();
				// CreatedOn is local time formatted as yyyy-MM-dd HH:mm:ss, with the space
				// replaced by T to join the date and time parts.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String[] dates = dateFormat.format(date).split(" ");
				ppData.put("CreatedOn", dates[0] + "T" + dates[1]);
				ppData.put("Status", 10);
				response = WebserviceAssessor.postData(ResourceManager.confirmedIpay88(), ppData);
			} catch (Exception e) {
				Log.e(TAG, "Ipay88 confirmation post failed", e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {
					Log.e(TAG, response.message);
					try {
						String json = response.message;
						JSONObject object = new JSONObject(json);
						// A Status of 1 in the reply clears the saved order and cart a second time
						// and shows the button. Any other status, a failed response or a parse
						// error falls through to the lines after the if.
						int status = object.getInt("Status");
						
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
			// These run on every completion, so the continue button appears and the dialog closes
			// whatever the server replied.
			continueShopping.setVisibility(View.VISIBLE);
			progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}
	}
}
