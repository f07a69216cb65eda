package com.paypal.android.sdk.payments;

// Stand-in for the PayPal SDK's merchant configuration (billing): holds what the app sets.

import android.net.Uri;

import java.io.Serializable;

/**
 * Serializable here, whereas the SDK's class is Parcelable.
 */
public class PayPalConfiguration implements Serializable {

	String environment;
	String clientId;
	String merchantName;
	String privacyPolicyUri;
	String userAgreementUri;

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public PayPalConfiguration merchantName(String merchantName) {
		this.merchantName = merchantName;
		return this;
	}

	public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
		this.privacyPolicyUri = String.valueOf(uri);
		return this;
	}

	public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
		this.userAgreementUri = String.valueOf(uri);
		return this;
	}
}
