/*
 * Shows the order receipt after a payment and sends the user back to the store menu. onCreate
 * sizes the continue button from the screen size and starts DownloadReceiptText. That task loads
 * the button image and fetches the receipt HTML for the company in config. onPostExecute renders
 * the HTML in the WebView with the app font, reveals the button, and closes the progress dialog.
 * Tapping the button restarts TabMenuActivity or SlidingMenuActivity, chosen by the origin extra,
 * as a fresh task marked afterPayment.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptOrderActivity extends FragmentActivity {

	private static String TAG = ReceiptOrderActivity.class.getCanonicalName();
	private WebView webView;
	private ImageView continueShopping;
	private AppConfig config;
	private DisplayMetrics displayMetrics;
	/**
	 * Taken from the origin extra; the click handler expects TAB or SLIDING, matched without case.
	 */
	private String originActivity;
	public boolean paymentStatus;

	// Back navigation is disabled on the receipt screen.
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receipt_order_fragment);
		webView = (WebView) this.findViewById(R.id.receipt_info);
		config = Util.getConfigFromPreference(this);

		originActivity = getIntent().getStringExtra("origin");

		continueShopping = (ImageView) findViewById(R.id.button_continue);

		displayMetrics = getResources().getDisplayMetrics();
		// Scales a 400 by 200 button drawn for a 640 by 1136 screen; for a 1080 by 1920 pixel
		// display that gives 400/640*1080 = 675 wide and 200/1136*1920 ≈ 338.03, cast to 338 high.
		float imWidth = 400;
		float imHeight = 200;
		float percentWidth = 640;
		float percentHeight = 1136;
		float width = (imWidth / percentWidth) * displayMetrics.widthPixels;
		float height = (imHeight / percentHeight) * displayMetrics.heightPixels;

		RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
				(int) width, (int) height);
		// -1 is RelativeLayout.TRUE; the button is centred and placed below the WebView.
		rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rel_btn.addRule(RelativeLayout.BELOW, webView.getId());

		// The task runs asynchronously, so setting the button's layout parameters after starting
		// it still happens before onPostExecute runs.
		new DownloadReceiptText().execute();

		continueShopping.setLayoutParams(rel_btn);

		continueShopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent backIntent = null;

				if (originActivity.equalsIgnoreCase("TAB")) {
					backIntent = new Intent(ReceiptOrderActivity.this,
							TabMenuActivity.class);
					backIntent.putExtra("afterPayment", true);
				} else if (originActivity.equalsIgnoreCase("SLIDING")) {
					backIntent = new Intent(ReceiptOrderActivity.this,
							SlidingMenuActivity.class);
					backIntent.putExtra("afterPayment", true);
				}

				// NEW_TASK with CLEAR_TASK removes the existing task's activities, so the chosen
				// menu activity starts as the new root with afterPayment set.
				backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(backIntent);
				finish();
			}
		});
	}

	private class DownloadReceiptText extends
			AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;
		private BlynkProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the background work and dismissed at the end of
			// onPostExecute in every outcome.
			progressDialog = BlynkProgressDialog.show(
					ReceiptOrderActivity.this, "title", "message");
		}

		@Override
		protected CommandResponse doInBackground(String... params) {

			try {
				String strCompanyId = config.companyId;

				// Starts loading the continue button image from the configured URL, with the empty
				// drawable shown until it loads.
				Cache.get()
						.getImageLoader(ReceiptOrderActivity.this)
						.displayImage(continueShopping,
								config.continueShopping, R.drawable.empty);

				response = WebserviceAssessor.getData(
						ResourceManager.getReceiptConfirmed(strCompanyId), null);

			} catch (Exception e) {
				// String.valueOf keeps the log line from failing when the exception has no
				// message; response then stays null.
				Log.e(TAG, String.valueOf(e.getMessage()), e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			if (response != null) {
				if (response.success) {
					try {

						String tigmaData = response.message;
						JSONObject jTigma = new JSONObject(tigmaData);
						// The reply must hold a Data object with a Description string; a missing
						// key is caught and only logged.
						JSONObject jData = jTigma.getJSONObject("Data");
						String htmlContent = jData.getString("Description");
						String appFont = config.appFont;

						// Applies the app's configured font to the receipt HTML before it is
						// rendered.
						String finalHmthContent = Util.changedFontHtml(htmlContent, appFont);

						// With no base URL, relative links in the HTML have nothing to resolve
						// against; the content is decoded as UTF-8.
						webView.loadDataWithBaseURL(null, finalHmthContent, "text/html", "UTF-8", null);
						// The continue button becomes visible here after the receipt loads, and below on
						// every other outcome.
						continueShopping.setVisibility(View.VISIBLE);
					} catch (JSONException er) {
						Log.e(TAG, "ALOHAAA== " + er.getMessage());
					}
				} else {
					Log.e(TAG, "something wrong");
				}
			}
			continueShopping.setVisibility(View.VISIBLE);
			progressDialog.dismiss();
		}
	}
}
