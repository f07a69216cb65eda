/*
 * Lists the current promotions for the configured company by fetching them in a background task
 * and showing them sorted by title. onCreateView builds the view, reads the saved config and
 * starts a DownloadCurrentPromotion. onStop cancels an unfinished download and onStart starts a
 * new one in its place. The task shows the spinner, fetches through WebserviceAssessor on a worker
 * thread, then parses the JSON on the UI thread into the promotions list that backs the adapter.
 * Views, the list and companyId are fields set in onCreateView and read later by the task and the
 * click listener.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.adapter.PromotionAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.util.Action;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the current promotions for the configured company, fetched on each view creation and
 * again after a stop that interrupted the download, and
 * shown sorted by title; tapping a row hands the promotion to Action.generateAction.
 */
public class ListPromotionFragment extends Fragment {

	/**
	 * Log tag for the download and JSON parsing errors.
	 */
	private static String TAG = ListPromotionFragment.class.getCanonicalName();
	private ListView listPromotion;
	/**
	 * The current download; replaced when onStart restarts a cancelled one, and cancelled in
	 * onStop and onDestroy.
	 */
	private DownloadCurrentPromotion task;
	private View mainView;
	private FragmentActivity activity;

	private ProgressBar spinner;
	/**
	 * Backing list for the adapter, filled by onPostExecute and then sorted in place.
	 */
	private List<Promotion> promotions;
	private String companyId;
	private AppConfig config;
	private TextView error;


	
	public ListPromotionFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.list_promotion_fragment, container, false);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
		listPromotion = (ListView) mainView.findViewById(R.id.list_promotion);
		error = (TextView) mainView.findViewById(R.id.error);

		// The compact style gets white 2-pixel dividers and white error text; the comparison
		// ignores case.
		if (config.layoutPageStyle.equalsIgnoreCase("compact")) {
			listPromotion.setDivider(new ColorDrawable(0xFFFFFFFF));
			listPromotion.setDividerHeight(2);
			error.setTextColor(0xFFFFFFFF);
		}

		// The host activity's type decides the menu set-up: TabMenuActivity shows its tab menu,
		// SlidingMenuActivity sets its action bar title.
		if (activity instanceof TabMenuActivity) {
			Util.showTabMenu(activity);
		}

		if (activity instanceof SlidingMenuActivity) {			
			((SlidingMenuActivity) activity).customizedActionBarTitleAndSlideInMenu("What's Brewing");
		}

		//set scene's colour
		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
		// Read by doInBackground on the worker thread, so it must be set before the task starts.
		companyId = config.companyId;
		// Each view creation starts with an empty list before the download fills it.
		promotions = new ArrayList<Promotion>();

		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		// Hidden until onPreExecute shows it for the download.
		spinner.setVisibility(View.GONE);

		task = new DownloadCurrentPromotion();
		task.execute();		

		//important code customized font
		String userSelectFont = Util.getFontType(config.appFont);
		Util.applyFont(getActivity(), mainView, userSelectFont);

		return mainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		if (task != null && !task.isCancelled()) {
			task.cancel(true);		
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		// A download cancelled in onStop is started again here, as the view is not recreated.
		if (task != null && task.isCancelled()) {
			task = new DownloadCurrentPromotion();
			task.execute();
		}
	}

	@Override
	public void onStop() {		
		super.onStop();
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
			task.cancel(true);		
		}		
		
	}


	/**
	 * onPreExecute and onPostExecute run on the UI thread; doInBackground runs on a worker thread
	 * and passes its CommandResponse to onPostExecute.
	 */
	private class DownloadCurrentPromotion extends AsyncTask<Void, Void, CommandResponse> {

		/**
		 * Stays null unless getData returns, and that is the value doInBackground returns.
		 */
		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(Void... params) {
			// Any failure in building the URL or fetching leaves response null, which
			// onPostExecute shows as the error text.
			try {
				// The request URL is built from the company id.
				String url = ResourceManager.getCurrentPromotions(companyId);
				response = WebserviceAssessor.getData(url, null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));				
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			// On a null response the spinner hides, the list hides and the error text shows.
			if (response != null) {
				// When success is false, nothing is parsed and the error text stays hidden; only
				// the spinner is hidden below.
				if (response.success) {
					JSONObject jObject;
					try {
						// The message must be a JSON object whose "Data" key holds the array of
						// promotions.
						jObject = new JSONObject(response.message);
						JSONArray promoData = jObject.getJSONArray("Data");

						for (int i = 0; i < promoData.length(); i++) {

							Promotion promo = new Promotion();
							jObject = promoData.getJSONObject(i);

							// getString throws JSONException on a missing key. That ends the loop
							// in the catch below, so no adapter is set, even for rows already
							// parsed.
							promo.id = jObject.getString("Id");	
							promo.title = jObject.getString("Title");
							promo.description = jObject.getString("Description");
							promo.imageUrl = jObject.getString("ImageUrl");
							promo.createdOn = jObject.getString("CreatedOn");
							promo.startOn = jObject.getString("StartOn");
							promo.endOn = jObject.getString("EndOn");
							promo.offerImage = jObject.getString("Offer Image");
							promo.brand = jObject.getString("Brand");
							promo.associatedStore= jObject.getString("AssociatedStore");
							promo.company = jObject.getString("Company");
							promo.companyId = jObject.getString("CompanyId");

							//SceneDesigner page1
							promo.videoFile = jObject.getString("VideoFile");
							promo.category = jObject.getString("Category");

							// A JSON null comes back from getString as the text "null" and becomes
							// 0. For example, "VideoPosX": null gives 0, and "120" gives 120. The
							// same rule holds for the three fields after this one.
							String strVPX = jObject.getString("VideoPosX");
							int videoPosX = 0;
							if (!strVPX.equalsIgnoreCase("null")) {
								videoPosX = Integer.parseInt(strVPX);
							}
							promo.videoPosX = videoPosX;

							String strVPY = jObject.getString("VideoPosY");
							int videoPosY = 0;
							if (!strVPY.equalsIgnoreCase("null")) {
								videoPosY = Integer.parseInt(strVPY);
							}
							promo.videoPosY = videoPosY;

							String strVSX = jObject.getString("VideoSizeX");
							int videoSizeX = 0;
							if (!strVSX.equalsIgnoreCase("null")) {
								videoSizeX = Integer.parseInt(strVSX);
							}
							promo.videoSizeX = videoSizeX;
							
							String strVSY = jObject.getString("VideoSizeY");
							int videoSizeY= 0;
							if (!strVSY.equalsIgnoreCase("null")) {
								videoSizeY = Integer.parseInt(strVSY);
							}
							promo.videoSizeY = videoSizeY;
							//END SceneDesigner page1

							promo.videoLink = jObject.getString("Videolink");	

							//SceneDesigner page2

							promo.backgroundImage = jObject.getString("BackgroundImage");
							promo.backgroundImageUrl = jObject.getString("BackgroundImageURL");
							promo.linkType = jObject.getString("LinkType");
							promo.linkUrl = jObject.getString("LinkURL");

							//END SceneDesigner page2

							promo.product = jObject.getString("Product");
							promo.campaign = jObject.getString("Campaign");
							promo.action = jObject.getString("Action");
							promo.actionSummary = jObject.getString("ActionSummary");
							promo.id1 = jObject.getString("ID1");
							promo.createdBy = jObject.getString("Created by");
							promo.dateCreated = jObject.getString("Date created");
							promo.action1 = jObject.getString("Action1");
							promo.actionName = jObject.getString("ActionName");
							promo.youtubeVideoURL = jObject.getString("YoutubeVideoURL");
							promo.audioFile = jObject.getString("AudioFile");
							promo.message = jObject.getString("Message");
							promo.remarks = jObject.getString("Remarks");
							promo.app = jObject.getString("App");
							promo.email = jObject.getString("Email");
							promo.url = jObject.getString("URL");
							promo.htmlContent = jObject.getString("HTMLContent");
							promo.fullDescription = jObject.getString("FullDescription");

							promo.audioFileUrl= jObject.getString("AudioFileURL");
							promo.imageToDisplay = jObject.getString("ImageToDisplay");
							promo.imageToDisplayURL = jObject.getString("ImageToDisplayURL");
							// optInt gives 0 when the key is missing or not a number, unlike the
							// getString calls above.
							promo.actionSubcategoriesCount = jObject.optInt("ActionSubcategoriescount");

							promotions.add(promo);
						}
						// True when at least one promotion was parsed.
						boolean flag = false;
						flag |= promotions.size() != 0;
						flag |= !promotions.isEmpty();
						if (flag) {
							// Sorted before the adapter is built, so list positions follow title
							// order.
							Collections.sort(promotions, Promotion.TitleComparator);
							PromotionAdapter adapter = new PromotionAdapter(activity, promotions, R.layout.promotion_list_adapter);
							listPromotion.setAdapter(adapter);
							listPromotion.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
									// The row is taken from the adapter by position, so it matches
									// the sorted list.
									Promotion promo = (Promotion) listPromotion.getAdapter().getItem(pos);
									// What a tap does is chosen from the promotion's action1
									// value. The spinner is passed along with the fragment.
									Action.generateAction(promo.action1, ListPromotionFragment.this, spinner, promo);
								}

							});

						} else {
							// An empty "Data" array hides the list and shows the error text.
							listPromotion.setVisibility(View.GONE);
							error.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						// Parsing errors are only logged, and the spinner is still hidden after
						// the catch.
						Log.e(TAG, e.getMessage());
					}

				} 
				// Hides the spinner for every non-null response, whether it was parsed or not.
				spinner.setVisibility(View.INVISIBLE);
			} else {
				listPromotion.setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.INVISIBLE);
			}

		}
		
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after a cancel, so the spinner does not stay visible.
			spinner.setVisibility(View.INVISIBLE);
		}
		

	}	
}
