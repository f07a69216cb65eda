package com.ipay;

// Stand-in for the iPay88 SDK's payment request (billing): holds what the app sets.

import java.io.Serializable;

public class IpayPayment implements Serializable {

	String merchantKey, merchantCode, refNo, amount, currency, prodDesc, remark;
	String userName, userEmail, userContact, country, lang, paymentId, backendPostURL;

	public void setMerchantKey(String merchantKey) {
		this.merchantKey = merchantKey;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setProdDesc(String prodDesc) {
		this.prodDesc = prodDesc;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setUserContact(String userContact) {
		this.userContact = userContact;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public void setBackendPostURL(String backendPostURL) {
		this.backendPostURL = backendPostURL;
	}

	/** The gateway refuses a request without merchant, reference or a positive amount. */
	String invalidReason() {
		if (isEmpty(merchantCode) || isEmpty(merchantKey)) {
			return "Missing merchant code or key";
		}
		if (isEmpty(refNo)) {
			return "Missing reference number";
		}
		try {
			// Stands in for the gateway's own check: commas are removed, so "1,000.00" reads as
			// 1000.0, while "0" or "abc" is refused.
			if (isEmpty(amount) || Double.parseDouble(amount.replace(",", "")) <= 0) {
				return "Invalid amount " + amount;
			}
		} catch (NumberFormatException e) {
			return "Invalid amount " + amount;
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
