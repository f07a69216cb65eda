package com.ipay;

// Stand-in for the iPay88 SDK's result callback, which the app implements (util.ResultDelegate).

import java.io.Serializable;

public interface IpayResultDelegate extends Serializable {

	void onPaymentSucceeded(String transId, String refNo, String amount, String remarks, String authCode);

	void onPaymentFailed(String transId, String refNo, String amount, String remarks, String err);

	void onPaymentCanceled(String transId, String refNo, String amount, String remarks, String errDesc);
}
