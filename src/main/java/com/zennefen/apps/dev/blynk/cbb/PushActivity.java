/*
 * Opens when a push notification is tapped and turns its com.parse.Data payload into an on-screen
 * action. onCreate shows a full-screen layout with an empty placeholder fragment under the
 * PROMO_POPUP tag, unwraps the payload's escaped JSON, and reads the action id. It then starts
 * DownloadAction, which fetches the full action record off the UI thread. onPostExecute builds a
 * Promotion from the first record and either plays a YouTube video, opens a category or product
 * page through the placeholder fragment, or swaps in a PromotionFragment carrying the promotion as
 * JSON. Back always leads to BlankActivity.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.util.Action;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends FragmentActivity {
	private static String TAG = PushActivity.class.getCanonicalName();
	/**
	 * The same tag is used for the placeholder and for the PromotionFragment that may replace it,
	 * so the fragment in the container always carries this tag.
	 */
	private static String PROMO_POPUP = "promo popup";

	private String mData;
	/**
	 * Set in onCreate before the task starts and read by doInBackground to build the request.
	 */
	private String id;
	private String action;
	private ProgressBar spinner;
	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.display_promo_activity);

		spinner = (ProgressBar) findViewById(R.id.progressBar1);
		// The spinner stays hidden until DownloadAction's onPreExecute shows it.
		spinner.setVisibility(View.GONE);

		// An empty fragment fills the container at once; it is the fragment passed to the category
		// and product actions later.
		fragment = new Fragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frame_container, fragment, PROMO_POPUP);
		transaction.commit();

		// Records the push-driven app open with Parse analytics using the launching intent.
		ParseAnalytics.trackAppOpened(getIntent());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mData = extras.getString("com.parse.Data");
			Log.e(TAG, "DATA ORIGINAL = " + mData);
			if (mData != null) {
				// The payload can arrive with escaped, quoted inner JSON. For example
				// "Data":"{\"Action\":\"x\"}" becomes "Data":{"Action":"x"}. Removing every
				// backslash also breaks any value that really contains one.
				mData = mData.replace("\\", "").trim();
				// These two replacements act on every quote that sits next to a brace, not only
				// the quotes around the Data value.
				mData = mData.replace("\"{", "{").trim();
				mData = mData.replace("}\"", "}").trim();
				Log.e(TAG, "AFTER REPLACE = " + mData);
				
				JSONObject dataObj;
				try {
					// The payload must have Data.Action and Data.Data.id, as the push receiver
					// reads them. If either is missing, the error is logged and no download starts.
					dataObj = new JSONObject(mData).getJSONObject("Data");
					// The action string is stored, but the download below depends only on the id.
					this.action = dataObj.getString("Action");
					this.id = dataObj.getJSONObject("Data").getString("id");
					// The task takes no parameters; it reads the id field instead.
					new DownloadAction().execute();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		// Starts BlankActivity and finishes this one, so Back does not return to whatever was
		// beneath this activity.
		Intent intent = new Intent(this, BlankActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Shows the spinner, downloads the action record by id in the background, then parses and runs
	 * it on the UI thread.
	 */
	private class DownloadAction extends
	AsyncTask<String, Void, CommandResponse> {

		/**
		 * Stays null when the request throws, so onPostExecute receives null and skips both
		 * branches; the error toast is shown from the background catch.
		 */
		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {

			try {
				response = WebserviceAssessor.getData(
						ResourceManager.getActionById(id), null);
			} catch (Exception e) {
				Log.e(TAG, "e125=" + e.getMessage());
				
				// The toast and spinner change must run on the UI thread, so they are posted with
				// runOnUiThread from the worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						spinner.setVisibility(View.GONE);
						Toast.makeText(PushActivity.this, "Error! " + e.getMessage(), Toast.LENGTH_LONG).show();	
					}
				});
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			// An unsuccessful response hides the spinner and shows a toast.
			if (response != null && response.success) {
				try {
					//Extract data and action from response
					String json = response.message;
					JSONObject jData = new JSONObject(json);
					// The reply must hold a Data array, and only its first element is used; an
					// empty array throws JSONException and is only logged.
					JSONArray jArray = jData.getJSONArray("Data");
					JSONObject jObject = (JSONObject) jArray.get(0);

					Log.e(TAG, "ACTION JSON = " + json);

					//Create the categoryPromo object and set the proper values
					Promotion categoryPromo = new Promotion();

					// getString throws JSONException when a key is missing, so every string field
					// listed here is required; the optInt fields fall back to 0 when absent.
					categoryPromo.action1 = jObject.getString("Action1");
					categoryPromo.id = jObject.getString("ID");
					categoryPromo.createdBy = jObject.getString("Created by");
					categoryPromo.dateCreated = jObject.getString("Date created");
					categoryPromo.action = jObject.getString("Action");
					categoryPromo.actionName = jObject.getString("ActionName");
					categoryPromo.youtubeVideoURL = jObject.getString("YoutubeVideoURL");
					categoryPromo.videoFile = jObject.getString("VideoFile");
					categoryPromo.videoPosX = jObject.optInt("VideoPosX");
					categoryPromo.videoPosY = jObject.optInt("VideoPosY");
					categoryPromo.videoSizeX = jObject.optInt("VideoSizeX");
					categoryPromo.videoSizeY = jObject.optInt("VideoSizeY");
					categoryPromo.videoLink = jObject.getString("Videolink");
					categoryPromo.audioFile = jObject.getString("AudioFile");
					categoryPromo.message = jObject.getString("Message");
					categoryPromo.backgroundImage = jObject.getString("BackgroundImage");
					categoryPromo.remarks = jObject.getString("Remarks");
					categoryPromo.linkType = jObject.getString("LinkType");
					categoryPromo.linkUrl = jObject.getString("LinkURL");	
					categoryPromo.product = jObject.getString("Product");
					categoryPromo.app = jObject.getString("App");
					categoryPromo.email = jObject.getString("Email");
					categoryPromo.url = jObject.getString("URL");
					categoryPromo.htmlContent = jObject.getString("HTMLContent");
					categoryPromo.fullDescription = jObject.getString("FullDescription");
					categoryPromo.audioFileUrl = jObject.getString("AudioFileURL");
					categoryPromo.backgroundImageUrl = jObject.getString("BackgroundImageURL");
					categoryPromo.imageToDisplay = jObject.getString("ImageToDisplay");
					categoryPromo.imageToDisplayURL = jObject.getString("ImageToDisplayURL");
					categoryPromo.componentLicenseId = jObject.getString("ComponentLicenseID");
					categoryPromo.componentName = jObject.getString("ComponentName");
					categoryPromo.extraData = jObject.getString("ExtraData");
					categoryPromo.category = jObject.getString("Category");
					categoryPromo.actionSubcategoriesCount = jObject.optInt("ActionSubcategoriescount");

					//Proceed with the action or open the promotion fragment
					String action = categoryPromo.action1;
					// Dispatch uses Action1 compared without case, not the Action field; any value
					// matching none of the three constants opens the promotion screen.
					if (action.equalsIgnoreCase(Action.PLAY_YOUTUBE_VIDEO)) {
						Action.playYoutubeVideo(categoryPromo.youtubeVideoURL, categoryPromo.message, PushActivity.this, categoryPromo.linkType, categoryPromo.product, categoryPromo.linkUrl);
					} else if (action.equalsIgnoreCase(Action.LAUNCH_CATEGORY)) {
						// The category and product actions receive the placeholder fragment and
						// the spinner, not this activity.
						Action.setGoCategoryPage(fragment, categoryPromo.category, spinner, categoryPromo.actionSubcategoriesCount );
					} else if (action.equalsIgnoreCase(Action.OPEN_PRODUCT_PAGE)) {
						Action.setGoProductPage(fragment, categoryPromo.product, spinner);
					} else {
						Gson gson = Util.getGson();
						// The whole Promotion is serialized with the app's shared Gson and handed
						// to PromotionFragment under the key choosenPromo.
						String choosenPromo = gson.toJson(categoryPromo);

						Fragment fragmentPromo = new PromotionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("choosenPromo", choosenPromo);
						fragmentPromo.setArguments(bundle);

						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						// Animations must be set before replace to apply to it; the back stack
						// entry lets Back return to the placeholder.
						transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
						transaction.replace(R.id.frame_container, fragmentPromo, PROMO_POPUP);
						transaction.addToBackStack(null);
						transaction.commit();
					}

					// On a JSONException the catch only logs, so this step that hides the spinner
					// is not reached.
					spinner.setVisibility(View.GONE);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			} else if (response != null) {
				spinner.setVisibility(View.GONE);
				Toast.makeText(PushActivity.this, "Error! " + response.message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Cancelling the task hides the spinner, since onPostExecute will not run.
			spinner.setVisibility(View.GONE);
		}
	}
}
