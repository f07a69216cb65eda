package com.ipay;

// Stand-in for the iPay88 SDK entry point (billing): checkout hands the payment to IpayAcitivity.

import android.content.Context;
import android.content.Intent;

public class Ipay {

	static final String EXTRA_PAYMENT = "com.ipay.payment";
	static final String EXTRA_DELEGATE = "com.ipay.delegate";

	private static Ipay instance;

	public static synchronized Ipay getInstance() {
		if (instance == null) {
			instance = new Ipay();
		}
		return instance;
	}

	public Intent checkout(IpayPayment payment, Context context, IpayResultDelegate delegate) {
		Intent intent = new Intent(context, IpayAcitivity.class);
		intent.putExtra(EXTRA_PAYMENT, payment);
		intent.putExtra(EXTRA_DELEGATE, delegate);
		return intent;
	}
}
