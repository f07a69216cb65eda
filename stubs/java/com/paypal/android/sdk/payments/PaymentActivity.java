package com.paypal.android.sdk.payments;

// Stand-in for the PayPal SDK's payment screen (billing): it answers unpaid (RESULT_CANCELED) unless
// a test has called approveNextPayment().

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PaymentActivity extends Activity {

	private static final String TAG = "PaymentActivity";

	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = Activity.RESULT_FIRST_USER + 1;

	private static boolean approveNext;

	/** For tests only: the next valid payment is approved instead of cancelled. */
	public static synchronized void approveNextPayment() {
		approveNext = true;
	}

	private static synchronized boolean takeApproval() {
		boolean approved = approveNext;
		approveNext = false;
		return approved;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No PayPal screen is shown, unlike the SDK's activity; the result is set and the activity
		// finishes within onCreate.
		PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		PayPalConfiguration config = (PayPalConfiguration) getIntent().getSerializableExtra(
				PayPalService.EXTRA_PAYPAL_CONFIGURATION);
		if (config == null) {
			config = PayPalService.configuration;
		}
		if (payment == null || !payment.isProcessable() || config == null || config.environment == null) {
			Log.e(TAG, "invalid payment or PayPalService not started with a configuration");
			setResult(RESULT_EXTRAS_INVALID);
		} else if (takeApproval()) {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Invented locally as PAY- plus 24 upper-case hex digits, where the real id comes from
			// PayPal's servers.
			String paymentId = "PAY-" + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.US);
			PaymentConfirmation confirmation = new PaymentConfirmation(config.environment, paymentId,
					iso.format(new Date()), payment.paymentIntent, "approved");
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT_CONFIRMATION, confirmation);
			setResult(RESULT_OK, data);
		} else {
			Log.i(TAG, "no payment made for " + payment.amount + " " + payment.currencyCode);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
