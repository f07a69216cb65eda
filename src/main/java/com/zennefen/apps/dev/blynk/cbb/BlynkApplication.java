/*
 * Application subclass that, when the process starts, initialises Parse and sets PushActivity as
 * the default target for push notifications. It then subscribes in the background to the channel
 * "App" plus COMPANY_ID and logs whether the subscription succeeded. getVersion reports the
 * installed versionName.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.PushService;
import com.parse.SaveCallback;

public class BlynkApplication extends Application {

	private static final String TAG = BlynkApplication.class.getName();

	/**
	 * Returns the installed package's versionName, or null if the package lookup throws
	 * NameNotFoundException.
	 */
	public String getVersion() {
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if(Build.VERSION.SDK_INT >= 19) {
		}


		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		PushService.setDefaultPushCallback(this, PushActivity.class);
		// The callback receives a null exception on success and a ParseException on failure; both
		// cases are only logged.
		ParsePush.subscribeInBackground("App" + BlankActivity.COMPANY_ID, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {


					Log.e(TAG, "successfully subscribed to the APP broadcast channel.");

				} else {
					Log.e(TAG, "e42,app=" + e.getMessage());
					Log.e(TAG, "failed to subscribe for push", e);
				}
			}
		});
	}

}
