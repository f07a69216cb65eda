package com.zennefen.apps.dev.blynk.cbb.util;

import android.util.Log;

import com.ipay.IpayResultDelegate;
import com.zennefen.apps.dev.blynk.cbb.IpayActivity;

/**
 * iPay88 result callback handed to Ipay.checkout by IpayActivity. It fills IpayActivity's static
 * result fields before the payment screen returns: resultTitle is "SUCCESS" only for a paid order,
 * and resultExtra is "transId,refNo,amount,remark,authCode" as IpayActivity splits it.
 */
public class ResultDelegate implements IpayResultDelegate {

	private static final String TAG = ResultDelegate.class.getSimpleName();

	@Override
	public void onPaymentSucceeded(String transId, String refNo, String amount, String remarks, String authCode) {
		Log.e(TAG, "payment succeeded, transId=" + transId + ", refNo=" + refNo);
		IpayActivity.resultTitle = "SUCCESS";
		IpayActivity.resultInfo = "Payment of " + amount + " for " + refNo + " approved, auth code " + authCode;
		// IpayActivity splits on commas, so each field drops its own: "1,234.50" becomes "1234.50".
		IpayActivity.resultExtra = field(transId) + "," + field(refNo) + "," + field(amount) + ","
				+ field(remarks) + "," + field(authCode);
	}

	@Override
	public void onPaymentFailed(String transId, String refNo, String amount, String remarks, String err) {
		unpaid("FAILURE", refNo, err != null ? err : "Payment failed");
	}

	@Override
	public void onPaymentCanceled(String transId, String refNo, String amount, String remarks, String errDesc) {
		unpaid("CANCELED", refNo, errDesc != null ? errDesc : "Payment cancelled");
	}

	private static void unpaid(String title, String refNo, String info) {
		Log.e(TAG, "payment " + title + ", refNo=" + refNo + ": " + info);
		IpayActivity.resultTitle = title;
		IpayActivity.resultInfo = info;
		IpayActivity.resultExtra = null;
	}

	private static String field(String value) {
		return value == null ? "" : value.replace(",", "");
	}
}
