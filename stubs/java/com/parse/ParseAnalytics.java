package com.parse;

// Stand-in for Parse analytics: no analytics server here, an app open from a push is only logged.

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
		boolean fromPush = intent != null && intent.hasExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA);
		Log.d("ParseAnalytics", "app opened" + (fromPush ? " from a push" : ""));
	}
}
