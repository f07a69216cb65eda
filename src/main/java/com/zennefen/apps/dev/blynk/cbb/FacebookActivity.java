/*
 * Shares a product, passed in as JSON, to the user's Facebook feed, and handles Facebook login and
 * logout. onCreate copies the stored token and expiry from the "Blynk preference" store into the
 * Facebook object obtained from Cache, then shows either the login or the logout container. Login
 * either authorizes or fetches the "me" profile; ProfileRequestListener writes the token back to
 * the store and sets the activity result. Share starts PostFacebookTask, which posts to "me/feed",
 * and WallPostListener reports the outcome; logout starts LogoutFromFacebook, whose listener
 * clears the token. onStop and onDestroy cancel both tasks.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends FragmentActivity {

	private static final String TAG = FacebookActivity.class.getSimpleName();
	private Facebook facebook;
	private AsyncFacebookRunner asyncRunner;
	private SharedPreferences mprefs;
	private AppConfig config;
	private Gson gson;
	private Product product;
	private ProgressBar spinner;

	private RelativeLayout loginToFacebook;
	private LinearLayout fbContainerLogin;
	private LinearLayout fbContainerLogout;
	private Button shareButton;
	private Button cancelButton;
	private EditText userMessage;
	/**
	 * Kept as a field so onStop and onDestroy can cancel the most recent share task.
	 */
	private PostFacebookTask postTask;
	private ImageView smallLogoImage;
	private TextView productTitle;
	private TextView productUrl;
	private String originActivity;
	/**
	 * Kept as a field so onStop and onDestroy can cancel the most recent logout task.
	 */
	private LogoutFromFacebook logoutTask;
	private int choosenTheme;

	/**
	 * Result of the latest hasValidSession call, refreshed on each share press.
	 */
	private boolean sessionValid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this must stay ahead of the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		config = Util.getConfigFromPreference(this);
		choosenTheme = config.theme;
		// The theme is chosen before setContentView, the point after which a theme change no
		// longer affects the inflated views.
		Util.setDynamicTheme(choosenTheme, this);

		setContentView(R.layout.share_facebook_activity);

		gson = new Gson();
		Intent intent = getIntent();
		String choosenProduct = intent.getStringExtra("choosenProduct");
		// The caller must supply the "choosenProduct" extra: with no extra, Gson returns null
		// here, and product is dereferenced below for the image URL and the title.
		product = gson.fromJson(choosenProduct, Product.class);

		// Shared Facebook object from the cache.
		facebook = Cache.get().getFacebookObject();

		// Shared runner for asynchronous api calls.
		asyncRunner = Cache.get().getFacebookAsyncRunner();

		loginToFacebook = (RelativeLayout) findViewById(R.id.login_to_facebook);

		fbContainerLogin = (LinearLayout) findViewById(R.id.fb_container_login);
		fbContainerLogout = (LinearLayout) findViewById(R.id.fb_container_logout);

		// hasValidSession also loads the stored token into the Facebook object, so later calls on
		// facebook see the saved session.
		sessionValid = hasValidSession();
		if (sessionValid) {
			fbContainerLogin.setVisibility(View.INVISIBLE);
			fbContainerLogout.setVisibility(View.VISIBLE);
		} else {
			fbContainerLogin.setVisibility(View.VISIBLE);
			fbContainerLogout.setVisibility(View.INVISIBLE);
		}

		fbContainerLogin = (LinearLayout) findViewById(R.id.fb_container_login);
		// Login: fetch the profile if the session is valid, otherwise open the FB login
		fbContainerLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// With a stored valid session the profile is fetched at once; otherwise the login
				// flow runs and LoginDialogListener fetches the profile when it succeeds.
				if (hasValidSession()) {
					Log.d(TAG, "FB session valid");
					asyncRunner.request("me", new ProfileRequestListener());
				} else {
					Log.d(TAG, "FB session invalid, open FB login");
					// Util.PERMS gives the requested permissions; -1 in this older SDK asks for
					// the dialog login instead of single sign-on.
					facebook.authorize(FacebookActivity.this, Util.PERMS, -1,
							new LoginDialogListener());
				}

				// The containers switch as soon as the click is handled, before the login or
				// profile request finishes; only clearUpFacebookData switches them back.
				fbContainerLogin.setVisibility(View.INVISIBLE);
				fbContainerLogout.setVisibility(View.VISIBLE);

			}
		});

		fbContainerLogout = (LinearLayout) findViewById(R.id.fb_container_logout);
		fbContainerLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is created on each click because an AsyncTask instance can be
				// executed only once.
				logoutTask = new LogoutFromFacebook();
				logoutTask.execute();
			}
		});

		userMessage = (EditText) findViewById(R.id.filled_message);
		spinner = (ProgressBar) findViewById(R.id.progressBar1);
		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The session is checked again at press time, because a login or logout since
				// onCreate may have changed it.
				sessionValid = hasValidSession();
				if (sessionValid) {
					postTask = new PostFacebookTask();
					postTask.execute(product);
				} else {
					showAlertDialog();
				}
			}
		});

		originActivity = intent.getStringExtra("originActivity");
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		smallLogoImage = (ImageView) findViewById(R.id.small_logo_image);
		Cache.get()
				.getImageLoader(this)
				.displayBackground(smallLogoImage, product.primaryImageUrl,
						R.drawable.empty, 70);

		productTitle = (TextView) findViewById(R.id.product_title);
		productTitle.setText(product.name);

		productUrl = (TextView) findViewById(R.id.product_link);

		/* Apply font */
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, findViewById(R.id.facebook_layout), fontType);

		/* Switch to theme colors */
		Util.changeButtonColor(this, findViewById(R.id.button_container),
				config.buttonTheme);
	}

	/**
	 * Reads the saved token and expiry, copies them into the Facebook object only when they are
	 * not the defaults, and returns the object's own validity check. For example, with no saved
	 * token (null) and an expiry of 0, neither setter runs, so whatever token the Facebook object
	 * already held decides the result.
	 */
	private boolean hasValidSession() {

		SharedPreferences preference = getSharedPreferences("Blynk preference", Context.MODE_PRIVATE);

		String accessToken = preference.getString("FACEBOOK_TOKEN", null);
		long accessExpires = preference.getLong("FACEBOOK_EXPIRES", 0);

		// Check token.
		Log.d(TAG, "AccessToken present: " + (accessToken != null));
		Log.d(TAG, "AccessExpires: " + accessExpires);
		if (accessToken != null) {
			facebook.setAccessToken(accessToken);
		}

		if (accessExpires != 0) {
			facebook.setAccessExpires(accessExpires);
		}

		return facebook.isSessionValid();
	}

	/**
	 * Show alert dialog to get user to login.
	 */
	private void showAlertDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Login required");
		ad.setMessage("Please login to Facebook");

		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * When user press logout button, delete the required fields in Facebook
	 * object and sharePrefs
	 */
	private void clearUpFacebookData() {

		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);

		SharedPreferences preference = getSharedPreferences("Blynk preference", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preference.edit();

		editor.putString("FACEBOOK_TOKEN", null);
		editor.putLong("FACEBOOK_EXPIRES", 0);
		editor.commit();

		fbContainerLogin.setVisibility(View.VISIBLE);
		fbContainerLogout.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling only ends the AsyncTask wrapper; each doInBackground has already passed its
		// request to the async runner.
		if (logoutTask != null && !logoutTask.isCancelled()) {
			logoutTask.cancel(true);
		}

		if (postTask != null && !postTask.isCancelled()) {
			postTask.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both tasks are cancelled when the screen stops, so an in-flight share or logout is
		// abandoned once the user leaves.
		if (logoutTask != null && !logoutTask.isCancelled()) {
			logoutTask.cancel(true);
		}

		if (postTask != null && !postTask.isCancelled()) {
			postTask.cancel(true);
		}
	}

	/**
	 * The runner calls these methods off the UI thread, so each one moves onto the UI thread
	 * before touching views. Only a completed logout clears the token and preferences; every
	 * exception path just hides the spinner and leaves the session in place.
	 */
	protected class LogoutFromFacebookListener implements RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			Log.e(TAG, "LOGOUT. Response: " + response + ", state: " + state);

			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clearUpFacebookData();
					dismissAnimation("success");

				}
			});

		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.e(TAG, "WallPost IOException: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			Log.d(TAG, "WallPost FileNotFoundException: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.d(TAG, "WallPost MalformedURLException: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			Log.d(TAG, "WallPost FacebookError: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		/**
		 * The status argument is ignored here; both outcomes only hide the spinner.
		 */
		private void dismissAnimation(String status) {
			spinner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * doInBackground only hands the logout to the async runner and returns at once, so its Boolean
	 * result carries no outcome; the real result arrives in LogoutFromFacebookListener.
	 */
	private class LogoutFromFacebook extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			AsyncFacebookRunner asyncRunner = Cache.get()
					.getFacebookAsyncRunner();
			asyncRunner.logout(FacebookActivity.this,
					new LogoutFromFacebookListener());
			return true;
		}

		@Override
		protected void onCancelled() {
			// Hides the spinner that onPreExecute showed, because a cancelled task gives no other
			// signal to the UI.
			spinner.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Receives the outcome of the feed post on a runner thread, moves to the UI thread, hides the
	 * spinner and shows a success or failure toast.
	 */
	protected class WallPostListener implements RequestListener {

		@Override
		public void onComplete(String response, Object state) {
			Log.d(TAG, "WallPost onComplete. Response: " + response
					+ ", state: " + state);

			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("success");
				}
			});

		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.d(TAG, "WallPost IOException: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			Log.d(TAG, "WallPost FileNotFoundException: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.d(TAG, "WallPost MalformedURLException: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			Log.d(TAG, "WallPost FacebookError: " + e.getMessage());
			FacebookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissAnimation("fail");
				}
			});

		}

		/**
		 * The status is compared without regard to case; any value other than "success" or "fail"
		 * only hides the spinner.
		 */
		private void dismissAnimation(String status) {
			spinner.setVisibility(View.INVISIBLE);
			if (status.equalsIgnoreCase("success")) {
				Toast.makeText(getApplicationContext(),
						"Share to Facebook Success ", Toast.LENGTH_LONG).show();
			} else if (status.equalsIgnoreCase("fail")) {
				Toast.makeText(getApplicationContext(),
						"Share to Facebook Fail ", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Builds the post from the user's text and the product, then hands it to the async runner; the
	 * network result reaches WallPostListener, not onPostExecute.
	 */
	private class PostFacebookTask extends
			AsyncTask<Product, Void, Boolean> {

		private String additionalMessage;
		private String message;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Product... params) {
			Product product = params[0];

			additionalMessage = userMessage.getText().toString();
			// The user's text comes first and the product name goes on the next line: "Great deal"
			// with the product "Red Shoes" gives "Great deal\nRed Shoes", and an empty box gives
			// "\nRed Shoes".
			message = additionalMessage + "\n" + product.name;

			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			bundle.putString("picture", product.primaryImageUrl);

			AsyncFacebookRunner asyncRunner = Cache.get()
					.getFacebookAsyncRunner();
			// Posts to the current user's feed; the picture field carries the product image URL,
			// and the new Object is the request state passed back to the listener.
			asyncRunner.request("me/feed", bundle, "POST",
					new WallPostListener(), new Object());

			return true;
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Parses the "me" response, which must contain id, email and name. If any is missing,
	 * getString throws JSONException, which is only logged, so nothing is stored. On success it
	 * saves the id, token and expiry under the keys hasValidSession reads. It then sets RESULT_OK
	 * with the profile data, which the caller receives only when this activity finishes.
	 */
	private class ProfileRequestListener implements RequestListener {

		@Override
		public void onComplete(String response, Object state) {

			try {
				// process the response here: (executed in background thread)
				JSONObject json = com.facebook.android.Util.parseJson(response);
				final String facebookId = json.getString("id");
				final String email = json.getString("email");
				final String name = json.getString("name");

				// The token and expiry are read after the login dialog or the earlier setters have
				// updated the Facebook object, so the stored values match the current session.
				final String token = facebook.getAccessToken();
				final Long expires = facebook.getAccessExpires();

				SharedPreferences preference = getSharedPreferences("Blynk preference",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("FACEBOOKID", facebookId);
				editor.putString("FACEBOOK_TOKEN", facebook.getAccessToken());
				editor.putLong("FACEBOOK_EXPIRES",
						facebook.getAccessExpires());
				editor.commit();

				// setResult runs on the UI thread because this callback runs on a runner thread.
				FacebookActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Intent data = new Intent(FacebookActivity.this,
								FacebookActivity.class);
						data.putExtra("facebookId", facebookId);
						data.putExtra("email", email);
						data.putExtra("name", name);
						data.putExtra("fbToken", token);
						data.putExtra("fbTokenExpires", expires);
						setResult(Activity.RESULT_OK, data);

					}
				});

			}

			catch (JSONException e) {
				Log.e(TAG, "onComplete JSONException: " + e.getMessage());
			}

			catch (FacebookError e) {
				Log.e(TAG, "onComplete FacebookError: " + e.getMessage());
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.e(TAG, "ProfileRequest IOException: " + e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			Log.e(TAG, "ProfileRequest FileNotFoundException: " + e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e(TAG,
					"ProfileRequest MalformedURLException: " + e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			Log.e(TAG, "ProfileRequest FacebookError: " + e.getMessage());
		}
	}

	/**
	 * A successful login chains straight into the profile request; a cancelled login closes the
	 * screen, while errors are only logged and leave the screen open.
	 */
	private class LoginDialogListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			asyncRunner.request("me", new ProfileRequestListener());
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(TAG, "FacebookError: " + e.getMessage());
		}

		@Override
		public void onError(DialogError e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "Login onCancel");
			finish();
		}

	}
}
