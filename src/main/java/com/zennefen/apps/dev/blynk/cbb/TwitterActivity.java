/*
 * Lets the user share a product, passed in as JSON, as a tweet, and signs in through a
 * three-legged OAuth flow when no token is stored. onCreate fills in the product preview and wires
 * up the login area, the share button and the cancel button. Tapping the login area either builds
 * a client from the token pair saved in shared preferences or starts OauthAuthorizedTask, which
 * gets a request token and opens the authorize page in a browser. The redirect back arrives in
 * onNewIntent, which passes the verifier to RetrieveAccessTokenTask to trade for an access token.
 * The consumer and provider fields are state shared by both tasks, and the same instances must
 * carry the request token from the first step into the second.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;

public class TwitterActivity extends FragmentActivity {

	public static String TAG = TwitterActivity.class.getCanonicalName();

	public static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * The scheme checked in onNewIntent when a redirect arrives, and the prefix of CALLBACK_URL.
	 */
	private static final String CALLBACK_SCHEME = "callback";

	/**
	 * Recreated on every tap of the login area, so a tap between the two OAuth steps replaces the
	 * consumer holding the request token.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private String CALLBACK_URL = CALLBACK_SCHEME + "://cbbtweet";
	private SharedPreferences prefs;
	/**
	 * Read once in onCreate from preferences, and both must be non-null for the stored-token path
	 * to be taken.
	 */
	private String token;
	private String tokenSecret;
	private RetrieveAccessTokenTask accessTokenTask;
	private OAuthSignpostClient oauthClient;
	/**
	 * Non-null means a signed-in client exists; the share button tests this before posting.
	 */
	private Twitter twitter;
	private Gson gson;
	private String authUrl;
	private LinearLayout twitterContainer;
	private Product product;
	private ProgressBar spinner;
	private EditText userMessage;
	private OauthAuthorizedTask oauthTask;

	private ImageView smallLogoImage;
	private TextView productTitle;
	private TextView productUrl;
	private Button shareButton;
	private Button cancelButton;
	private String originActivity;
	private PostTwitterTask postTask;
	private RelativeLayout twitterLogin;
	private AppConfig config;
	private int choosenTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = Util.getConfigFromPreference(TwitterActivity.this);
		choosenTheme = config.theme;
		Util.setDynamicTheme(choosenTheme, TwitterActivity.this);
		setContentView(R.layout.share_twitter_activity);
		gson = new Gson();

		Intent intent = getIntent();
		String choosenProduct = intent.getStringExtra("choosenProduct");
		// The "choosenProduct" extra must hold Product JSON, since product is dereferenced just
		// below for its image URL and name.
		product = gson.fromJson(choosenProduct, Product.class);

		smallLogoImage = (ImageView) findViewById(R.id.small_logo_image);

		Cache.get()
				.getImageLoader(TwitterActivity.this)
				.displayBackground(smallLogoImage, product.primaryImageUrl,
						R.drawable.empty, 70);

		productTitle = (TextView) findViewById(R.id.product_title);
		productTitle.setText(product.name);
		productUrl = (TextView) findViewById(R.id.product_link);

		// Mode 0 is MODE_PRIVATE, and the two keys read here are the ones RetrieveAccessTokenTask
		// writes.
		prefs = getSharedPreferences("Blynk preference", 0);
		token = prefs.getString("TWITTER_TOKEN", null);
		tokenSecret = prefs.getString("TWITTER_SECRET", null);

		twitterLogin = (RelativeLayout) findViewById(R.id.twitter_login);

		// The client cached by an earlier sign-in is reused, and when one exists the login area is
		// hidden.
		twitter = Cache.get().getTwitter(TwitterActivity.this);
		if (twitter != null) {
			twitterLogin.setVisibility(View.INVISIBLE);
		} else {
			twitterLogin.setVisibility(View.VISIBLE);
		}

		spinner = (ProgressBar) findViewById(R.id.progressBar1);

		// getDimension returns pixels as a float, and the cast drops the fraction, so 48.75
		// becomes 48.
		spinner.getLayoutParams().height = (int) getResources().getDimension(
				R.dimen.progress_bar_height);
		spinner.getLayoutParams().width = (int) getResources().getDimension(
				R.dimen.progress_bar_width);

		spinner.invalidate();

		// Stays hidden until a task's onPreExecute shows it.
		spinner.setVisibility(View.GONE);

		twitterContainer = (LinearLayout) findViewById(R.id.twitter_container);
		twitterContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,
							CONSUMER_SECRET);

					provider = new DefaultOAuthProvider(
							"https://api.twitter.com/oauth/request_token",
							"https://api.twitter.com/oauth/access_token",
							"https://api.twitter.com/oauth/authorize");

					// With a saved token pair no network call is needed, because the client is
					// built directly and cached for later screens.
					if ((token != null) && (tokenSecret != null)) {

						consumer.setTokenWithSecret(token, tokenSecret);

						oauthClient = new OAuthSignpostClient(CONSUMER_KEY,
								CONSUMER_SECRET, token, tokenSecret);
						twitter = new Twitter(null, oauthClient);
						Cache.get().setTwitter(twitter);

					} else {
						Log.e(TAG, "onCreate. Not Authenticated Yet ");
						// Without a pair the request-token step starts; its network errors are
						// logged on the background thread and never reach this catch.
						oauthTask = new OauthAuthorizedTask();
						oauthTask.execute();
					}

				} catch (Exception e) {
					Toast.makeText(TwitterActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		userMessage = (EditText) findViewById(R.id.filled_message);

		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Posting needs a client, so before sign-in the user only sees the login dialog.
				if (twitter != null) {
					new PostTwitterTask().execute(new Product[] { product });
				} else {
					showAlertDialog();
				}
			}
		});

		originActivity = intent.getStringExtra("originActivity");

		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TwitterActivity.this.finish();
			}
		});

		// Font and button colours from the saved config are applied after the layout is inflated,
		// so the views they style exist.
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(TwitterActivity.this, findViewById(R.id.twitter_layout),
				fontType);
		Util.changeButtonColor(TwitterActivity.this,
				findViewById(R.id.button_container), config.buttonTheme);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.e(TAG, "intent: " + intent);

		// After authorization, the redirect to the callback URL arrives here as the intent data.
		Uri uri = intent.getData();

		if (uri != null && uri.getScheme().equals(CALLBACK_SCHEME)) {

			Log.e(TAG, "callback: " + uri.getPath());

			// May be null if the parameter is missing, and it is passed on unchanged.
			String verifier = uri
					.getQueryParameter("oauth_verifier");

			new RetrieveAccessTokenTask().execute(verifier);

		}
	}

	private void showAlertDialog() {

		AlertDialog.Builder ad = new AlertDialog.Builder(TwitterActivity.this);
		ad.setTitle("Login required");
		ad.setMessage("Please login to Twitter");
		ad.setNeutralButton(R.string.close,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * "success" and "fail" are matched ignoring case and each shows a long toast, while any other
	 * string shows nothing.
	 */
	private void dismissAnimation(final String status) {

		if (status.equalsIgnoreCase("success")) {
			Toast.makeText(getApplicationContext(),
					"Share to Twitter Success ", Toast.LENGTH_LONG).show();
		} else if (status.equalsIgnoreCase("fail")) {
			Toast.makeText(getApplicationContext(), "Share to Twitter Fail ",
					Toast.LENGTH_LONG).show();
		}
	}

	class RetrieveAccessTokenTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "RetrieveAccessTokenTask onPreExecute()");
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			Log.d(TAG, "RetrieveAccessTokenTask doInBackground()");
			String message = null;

			String oauthVerifier = params[0];
			try {
				Log.e(TAG, "ALOHAAAA 1");
				// Trades the verifier for an access token, and it works only if consumer still
				// holds the request token that OauthAuthorizedTask obtained.
				provider.retrieveAccessToken(consumer, oauthVerifier);

				String token = consumer.getToken();
				String tokenSecret = consumer.getTokenSecret();

				consumer.setTokenWithSecret(token, tokenSecret);

				oauthClient = new OAuthSignpostClient(CONSUMER_KEY,
						CONSUMER_SECRET, token, tokenSecret);
				twitter = new Twitter(null, oauthClient);

				Cache.get().setTwitter(twitter);

				// Saving the pair makes the next onCreate take the stored-token path and skip the
				// browser step.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("TWITTER_TOKEN", token);
				editor.putString("TWITTER_SECRET", tokenSecret);
				editor.commit();

				// Reports RESULT_OK to a caller that started this screen for a result, and only
				// after the token has been saved.
				TwitterActivity.this.setResult(Activity.RESULT_OK,
						new Intent());

			} catch (OAuthMessageSignerException e) {
				message = "OAuthMessageSignerException";
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				message = "OAuthNotAuthorizedException";
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				message = "OAuthExpectationFailedException";
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				message = "OAuthCommunicationException";
				e.printStackTrace();
			} catch (Exception e) {
				message = "Probably JSONException, check the stacktrace";
				e.printStackTrace();
			}

			// Null on success and an exception label otherwise, but onPostExecute ignores it and
			// hides the login area in both cases.
			return message;
		}

		@Override
		protected void onPostExecute(String response) {
			Log.d(TAG, "RetrieveAccessTokenTask onPostExecute()");
			spinner.setVisibility(View.INVISIBLE);
			twitterLogin.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Posts the user's text and the product name as one status and reports the outcome through
	 * dismissAnimation.
	 */
	private class PostTwitterTask extends AsyncTask<Product, Void, Boolean> {

		private String message;
		private String additionalMessage;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Product... params) {
			Product product = params[0];
			additionalMessage = userMessage.getText().toString();
			// The user's text comes first, then a newline and the product name, so "Nice!" and
			// "Lamp" become "Nice!\nLamp".
			message = additionalMessage + "\n" + product.name;

			Boolean b;
			try {
				// A TwitterException yields false and a "fail" toast, while any other exception is
				// not caught here.
				twitter.updateStatus(message);
				b = true;
			} catch (TwitterException e) {
				e.printStackTrace();
				b = false;
			}

			return b;

		}

		@Override
		protected void onPostExecute(Boolean response) {
			Log.d(TAG, "AddTwitterTask onPostExecute()");
			spinner.setVisibility(View.INVISIBLE);
			String statusPost;
			if (response) {
				statusPost = "success";
			} else {
				statusPost = "fail";
			}

			dismissAnimation(statusPost);

		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);

		}
	}

	private class OauthAuthorizedTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.e(TAG, "OauthAuthorizedTask onPreExecute()");
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {

			Log.e(TAG, "OauthAuthorizedTask doInBackground()");
			String message = null;
			try {
				// Stores the request token in consumer and returns the authorize URL that the
				// browser opens.
				authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);

				Intent oauthIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(authUrl));
				oauthIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// NO_HISTORY keeps the opened page off the back stack once the user leaves it.
				oauthIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				oauthIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

				TwitterActivity.this.startActivity(oauthIntent);

			} catch (OAuthMessageSignerException e) {
				message = "OAuthMessageSignerException";
				Log.e(TAG, message);
			} catch (OAuthNotAuthorizedException e) {
				message = "OAuthNotAuthorizedException";
				Log.e(TAG, message);
			} catch (OAuthExpectationFailedException e) {
				message = "OAuthExpectationFailedException";
				Log.e(TAG, message);
			} catch (OAuthCommunicationException e) {
				message = "OAuthCommunicationException";
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			// Null when the browser was launched; onPostExecute does not read it and only hides
			// the spinner.
			return message;

		}

		@Override
		protected void onPostExecute(String response) {
			Log.e(TAG, "OauthAuthorizedTask onPostExecute()");
			spinner.setVisibility(View.INVISIBLE);

		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a running background step, and then onCancelled hides the
		// spinner instead of onPostExecute.
		if (oauthTask != null && !oauthTask.isCancelled()) {
			oauthTask.cancel(true);
		}
		if (postTask != null && !postTask.isCancelled()) {
			postTask.cancel(true);
		}
		if (accessTokenTask != null && accessTokenTask.isCancelled()) {
			accessTokenTask.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Also runs when the browser covers this screen for authorization, cancelling any task
		// still marked as running.
		if (oauthTask != null && !oauthTask.isCancelled()) {
			oauthTask.cancel(true);
		}
		if (postTask != null && !postTask.isCancelled()) {
			postTask.cancel(true);
		}
		if (accessTokenTask != null && !accessTokenTask.isCancelled()) {
			accessTokenTask.cancel(true);
		}
	}

}
