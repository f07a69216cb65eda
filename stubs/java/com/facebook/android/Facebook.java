package com.facebook.android;

// Stand-in for the old Facebook SDK's session (a sign-in service): authorize signs in at once and
// hands out a fresh random token; nothing is sent to Facebook.

import android.app.Activity;
import android.os.Bundle;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Facebook {

	/** A signed-in session lasts 60 days. */
	static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;
	private static final SecureRandom random = new SecureRandom();

	private volatile String accessToken;
	private volatile long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// Activity, permissions and request code are ignored and onComplete runs before authorize
		// returns; the SDK instead opens a login dialog or activity.
		setAccessToken(new BigInteger(160, random).toString(36));
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
