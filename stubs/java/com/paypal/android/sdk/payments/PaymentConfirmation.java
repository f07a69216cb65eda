package com.paypal.android.sdk.payments;

// Stand-in for the PayPal SDK's proof of an approved payment (billing): its JSON is built from the
// configuration, the payment and the approval.

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

	/**
	 * This is a fixed string here; the SDK puts its own version in paypal_sdk_version.
	 */
	static final String SDK_VERSION = "2.0.0-standin";

	private final String environment;
	private final String paymentId;
	private final String createTime;
	private final String paymentIntent;
	private final String state;

	PaymentConfirmation(String environment, String paymentId, String createTime, String paymentIntent, String state) {
		this.environment = environment;
		this.paymentId = paymentId;
		this.createTime = createTime;
		this.paymentIntent = paymentIntent;
		this.state = state;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject client = new JSONObject();
			client.put("environment", environment);
			client.put("paypal_sdk_version", SDK_VERSION);
			client.put("platform", "Android");
			client.put("product_name", "PayPal-Android-SDK");
			JSONObject response = new JSONObject();
			response.put("create_time", createTime);
			response.put("id", paymentId);
			response.put("intent", paymentIntent);
			response.put("state", state);
			JSONObject json = new JSONObject();
			json.put("client", client);
			json.put("response", response);
			json.put("response_type", "payment");
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(environment);
		dest.writeString(paymentId);
		dest.writeString(createTime);
		dest.writeString(paymentIntent);
		dest.writeString(state);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		@Override
		public PaymentConfirmation createFromParcel(Parcel in) {
			return new PaymentConfirmation(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString());
		}

		@Override
		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
