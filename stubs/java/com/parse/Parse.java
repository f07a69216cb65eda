package com.parse;

// Stand-in for the Parse SDK entry point: there is no push server here, initialize only records the application id.

import android.content.Context;
import android.util.Log;

public class Parse {

	private static final String TAG = "Parse";

	static String applicationId;

	public static void initialize(Context context, String appId, String clientKey) {
		applicationId = appId;
		Log.d(TAG, "initialized for application " + appId);
	}
}
