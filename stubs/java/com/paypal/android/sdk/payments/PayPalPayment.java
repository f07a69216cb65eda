package com.paypal.android.sdk.payments;

// Stand-in for the PayPal SDK's payment request (billing).

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

	public static final String PAYMENT_INTENT_SALE = "sale";

	final BigDecimal amount;
	final String currencyCode;
	final String shortDescription;
	final String paymentIntent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}

	/**
	 * Only the sale intent passes here; the SDK also processes authorize and order intents.
	 */
	boolean isProcessable() {
		return amount != null && amount.signum() > 0 && currencyCode != null && currencyCode.length() == 3
				&& shortDescription != null && !shortDescription.isEmpty()
				&& PAYMENT_INTENT_SALE.equals(paymentIntent);
	}
}
