package com.ipay;

// Stand-in for the iPay88 SDK's payment screen (billing; the SDK's spelling): shows the payment in a
// WebView and answers unpaid (cancelled) unless a test has called approveNextPayment().

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.security.SecureRandom;

import unnamed.IpayChromeClient;
import unnamed.IpayWebViewClient;

public class IpayAcitivity extends Activity {

	private static final SecureRandom random = new SecureRandom();
	private static boolean approveNext;

	/** For tests only: the next valid payment succeeds instead of being cancelled. */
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
		IpayPayment payment = (IpayPayment) getIntent().getSerializableExtra(Ipay.EXTRA_PAYMENT);
		IpayResultDelegate delegate = (IpayResultDelegate) getIntent().getSerializableExtra(Ipay.EXTRA_DELEGATE);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new IpayChromeClient(this, this, webView));
		webView.setWebViewClient(new IpayWebViewClient(this, this));
		setContentView(webView);
		if (payment == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Renders a local summary page rather than loading the gateway's payment page.
		webView.loadDataWithBaseURL(null, "<html><body><h3>iPay88</h3><p>"
				+ TextUtils.htmlEncode(String.valueOf(payment.prodDesc)) + "</p><p>"
				+ TextUtils.htmlEncode(payment.currency + " " + payment.amount) + "</p></body></html>",
				"text/html", "UTF-8", null);

		// Checked on the device here instead of at the gateway; a failure reports an empty
		// transaction id.
		String invalid = payment.invalidReason();
		if (invalid != null) {
			if (delegate != null) {
				delegate.onPaymentFailed("", payment.refNo, payment.amount, payment.remark, invalid);
			}
			setResult(RESULT_CANCELED);
		} else if (takeApproval()) {
			// Invented locally, whereas the real SDK gets these from the gateway.
			String transId = "T" + (100000000L + random.nextInt(900000000));
			String authCode = String.valueOf(100000 + random.nextInt(900000));
			if (delegate != null) {
				delegate.onPaymentSucceeded(transId, payment.refNo, payment.amount, payment.remark, authCode);
			}
			setResult(RESULT_OK);
		} else {
			if (delegate != null) {
				delegate.onPaymentCanceled("", payment.refNo, payment.amount, payment.remark, "Customer cancelled");
			}
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
