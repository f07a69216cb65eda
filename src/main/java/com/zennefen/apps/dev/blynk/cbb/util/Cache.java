/*
 * Lazily creates and holds one shared ImageLoader, Facebook object, Facebook async runner and
 * Twitter client for the whole process. Each getter builds its object on the first call and
 * returns that same object afterwards; the async runner wraps whatever getFacebookObject returns.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.zennefen.apps.dev.blynk.cbb.TwitterActivity;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

public class Cache {

	private static Cache instance;

	private ImageLoader imageLoader;
	private AsyncFacebookRunner facebookAsyncRunner;
	private Facebook facebook;
	private Twitter twitter;

	/** can not instantiate */
	private Cache() {

	}

	/** get singleton instance of this class */
	public static Cache get() {
		// The first call creates the single instance; later calls reuse it.
		if (instance == null) {
			instance = new Cache();
		}
		return instance;
	}

	public com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader getImageLoader(Context context) {
		if (imageLoader == null) {
			// Uses the application context so the cached loader does not keep an Activity alive;
			// the context passed on later calls is ignored.
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		return imageLoader;
	}

	public Facebook getFacebookObject() {
		if (facebook == null) {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		}
		return facebook;
	}

	public AsyncFacebookRunner getFacebookAsyncRunner() {
		if (facebookAsyncRunner == null) {
			facebookAsyncRunner = new AsyncFacebookRunner(getFacebookObject());
		}
		return facebookAsyncRunner;
	}

	public Twitter getTwitter(Activity activity) {
		if (twitter == null) {
			// Reads the stored OAuth token pair from the "Blynk preference" file.
			SharedPreferences mSharedPreferences = activity.getSharedPreferences("Blynk preference",
					Context.MODE_PRIVATE);
			String token = mSharedPreferences.getString("TWITTER_TOKEN", null);
			String tokenSecret = mSharedPreferences.getString("TWITTER_SECRET", null);

			Log.d("Cache", "token present: " + (token != null) + ", tokenSecret present: " + (tokenSecret != null));
			// If either value is missing, twitter stays null and the next call tries again.
			if (token != null && tokenSecret != null) {
				OAuthSignpostClient client = new OAuthSignpostClient(TwitterActivity.CONSUMER_KEY,
						TwitterActivity.CONSUMER_SECRET, token, tokenSecret);
				twitter = new Twitter(null, client);
			}
		}
		Log.d("Cache", "twitter" + twitter);
		return twitter;
	}

	/**
	 * Lets a caller install a freshly authorized client, or clear it with null.
	 */
	public void setTwitter(Twitter twitter) {
		this.twitter = twitter;
	}

}
