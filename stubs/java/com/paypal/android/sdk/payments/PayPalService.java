/*
 * Unlike the SDK's service, it reaches no PayPal server and only keeps the configuration
 * PaymentActivity falls back on.
 */
package com.paypal.android.sdk.payments;

// Stand-in for the PayPal SDK's background service (billing): keeps the configuration it was started with.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	static PayPalConfiguration configuration;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(EXTRA_PAYPAL_CONFIGURATION)) {
			configuration = (PayPalConfiguration) intent.getSerializableExtra(EXTRA_PAYPAL_CONFIGURATION);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		configuration = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
