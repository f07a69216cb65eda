/*
 * Shows the detail page of one store and, on request, its list of promotions. onCreateView looks
 * up the store whose id was passed in the "choosenStore" argument among the stores cached in
 * preferences for the configured company. It then fills the name, image, description, category and
 * floor views from that store and from the cached category and floor lists. Tapping the location
 * panel opens MainMapActivity with the store as JSON. Tapping the promotions panel runs
 * DownloadStorePromo, which fetches the store's promotions off the main thread, parses them into
 * the shared promotions list and, if any came back, replaces the activity's frame_container with
 * ListStorePromotionFragment.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Floor;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Store;
import com.zennefen.apps.dev.blynk.cbb.bean.store.StorePromotion;
import com.zennefen.apps.dev.blynk.cbb.mapviewfeature.MainMapActivity;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailStoreFragment extends Fragment
{
	private static String TAG = DetailStoreFragment.class.getCanonicalName();

	private View mainView;
	private ImageView storeImage;
	private ProgressBar spinner;
	private TextView category;
	private TextView description;
	private TextView location;
	private TextView codeFloor;
	private TextView nameFloor;
	private TextView storeNameValue;
	private FragmentActivity activity;
	/**
	 * Filled only by DownloadStorePromo.onPostExecute and handed to the list fragment as JSON; it
	 * is recreated empty each time the view is built.
	 */
	private List<StorePromotion> promotions;

	private LinearLayout storePromoLayout;

	/**
	 * Stays null when no cached store matches the argument id; the view fills and the promotions
	 * download check for that, so the page then keeps the layout's default texts.
	 */
	private Store detailStore;
	private AppConfig config;
	private LinearLayout locationInfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read once here and used at the end of onCreateView to recolor the page background.
		config = Util.getConfigFromPreference(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.detail_store_fragment, container, false);
		activity = getActivity();
		promotions = new ArrayList<StorePromotion>();

		String storeId = getArguments().getString("choosenStore");
		String companyId = Util.getConfigFromPreference(activity).companyId;

		// Stores are matched by id ignoring case, and the first match wins; a null list leaves
		// detailStore null.
		List<Store> allStores = Util.getStoreFromPreference(activity, companyId);
		if (allStores != null)
		{
			for (Store s : allStores)
			{
				if (s.id.equalsIgnoreCase(storeId))
				{
					detailStore = s;
					break;
				}
			}
		}
		locationInfo = (LinearLayout) mainView.findViewById(R.id.location_info);
		locationInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The map screen gets the whole store, serialized with the app's shared Gson,
				// under the "STORE" extra, so it needs no lookup of its own.
				Intent intent = new Intent(DetailStoreFragment.this.activity, MainMapActivity.class);
				Gson gson = Util.getGson();
				String storeStr = gson.toJson(DetailStoreFragment.this.detailStore, Store.class);
				intent.putExtra("STORE", storeStr);
				startActivity(intent);
			}
		});

		// The title is set only when a store was found.
		if (detailStore != null && activity instanceof SlidingMenuActivity)
		{
			((SlidingMenuActivity) activity).customizedActionBarTitleBackDirectory(detailStore.storeName, "");
		}
		else if (detailStore != null && activity instanceof TabMenuActivity)
		{
			((TabMenuActivity) activity).customizedActionBarTitleAndBack(detailStore.storeName, "Back");
		}

		List<Category> categories = Util.getCategoryStoreFromPreference(activity, companyId);

		List<Floor> floors = Util.getFloorFromPreference(activity, companyId);

		storeNameValue = (TextView) mainView.findViewById(R.id.store_name_value);
		storeImage = (ImageView) mainView.findViewById(R.id.store_pic);
		description = (TextView) mainView.findViewById(R.id.store_description);
		category = (TextView) mainView.findViewById(R.id.category_name_value);
		location = (TextView) mainView.findViewById(R.id.location_name_value);
		codeFloor = (TextView) mainView.findViewById(R.id.floor_code);
		nameFloor = (TextView) mainView.findViewById(R.id.floor_name);
		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		if (detailStore != null)
		{
			storeNameValue.setText(detailStore.storeName);
			// The bitmap comes from the shared image cache's loader at a requested size of 400 and
			// gets corners rounded by 10 before it is shown.
			Bitmap roundBmp = Util.getRoundedCornerBitmap(
					Cache.get().getImageLoader(activity).getBitmap(detailStore.storeImageUrl, 400), 10);
			storeImage.setImageBitmap(roundBmp);
			description.setText(detailStore.description);

			// Category ids are compared ignoring case and only the first matching category is
			// used; its name is shown in upper case, so "food" becomes "FOOD". With no match the
			// view keeps its layout text.
			for (Category cat : categories)
			{
				if (detailStore.category.equalsIgnoreCase(cat.id))
				{
					String categoryValue = cat.categoryName.toUpperCase();
					category.setText(categoryValue);
					break;
				}
			}

			// The first floor whose id matches supplies both the code and the name; the name goes
			// to the location line and also to the floor name view.
			for (Floor fl : floors)
			{
				if (detailStore.floor.equalsIgnoreCase(fl.id))
				{
					location.setText(fl.name);
					codeFloor.setText(fl.code);
					nameFloor.setText(fl.name);
					break;
				}
			}
		}

		storePromoLayout = (LinearLayout) mainView.findViewById(R.id.store_promo_layout);
		// Each tap starts a new download; a running task is not cancelled, and every task clears
		// the shared promotions list before it fills it.
		storePromoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailStore != null)
				{
					new DownloadStorePromo().execute(detailStore.id);
				}
			}
		});

		// Runs after all views are filled, so the config's colors apply to the whole inflated
		// tree.
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);

		return mainView;
	}

	/**
	 * Fetches the promotions for the store id given as the only parameter; the spinner is shown
	 * before the request and hidden after it, whatever the outcome.
	 */
	private class DownloadStorePromo extends AsyncTask<String, Void, CommandResponse>
	{
		private CommandResponse response;

		@Override
		protected void onPreExecute()
		{
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params)
		{
			try
			{
				String storeId = params[0];
				// Any exception is only logged. The task then returns the response field, which is
				// still null when the request threw, and onPostExecute treats that as no data.
				response = WebserviceAssessor.getData(ResourceManager.getStorePromotions(storeId), null);
			}
			catch (Exception e)
			{
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;

		}

		@Override
		protected void onPostExecute(CommandResponse response)
		{
			// A null or unsuccessful response shows nothing new; the spinner is still hidden at
			// the end.
			if (response != null)
			{
				if (response.success)
				{
					try
					{
						String json = response.message;
						JSONObject objectReturn = new JSONObject(json);
						// getJSONArray throws when "Data" is missing or is not an array; the catch
						// below logs this and the page stays as it was.
						JSONArray dataArray = objectReturn.getJSONArray("Data");
						Log.e(TAG, "DATA ARRAY= " + dataArray.length());
						// Emptied here, when the answer is in, so a second tap's answer does not
						// add to the first one's.
						promotions.clear();

						for (int i = 0; i < dataArray.length(); i++)
						{
							JSONObject jObject = dataArray.getJSONObject(i);
							StorePromotion promo = new StorePromotion();

							// optString and optInt do not throw on a missing key but give an empty
							// string or 0, so one incomplete entry does not stop the parse.
							promo.id = jObject.optString("Id");
							promo.title = jObject.optString("Title");
							promo.description = jObject.optString("Description");
							promo.imageUrl = jObject.optString("ImageUrl");
							promo.companyId = jObject.optString("CompanyId");
							promo.createdOn = jObject.optString("CreatedOn");
							promo.startOn = jObject.optString("StartOn");
							promo.endOn = jObject.optString("EndOn");
							promo.offerImage = jObject.optString("OfferImage");
							promo.brand = jObject.optString("Brand");
							promo.associatedStore = jObject.optString("AssociatedStore");
							promo.company = jObject.optString("Company");
							promo.campaign = jObject.optString("Campaign");
							promo.action = jObject.optString("Action");
							promo.actionSummary = jObject.optString("ActionSummary");
							promo.id1 = jObject.optString("ID1");

							promo.createdBy = jObject.optString("CreatedBy");
							promo.dateCreated = jObject.optString("DateCreated");
							promo.action1 = jObject.optString("Action1");
							promo.actionName = jObject.optString("ActionName");
							promo.youtubeVideoURL = jObject.optString("YoutubeVideoURL");
							promo.videoFile = jObject.optString("VideoFile");
							promo.videoPosX = jObject.optInt("VideoPosX");
							promo.videoPosY = jObject.optInt("VideoPosY");
							promo.videoSizeX = jObject.optInt("VideoSizeX");
							promo.videoSizeY = jObject.optInt("VideoSizeY");
							promo.videoLink = jObject.optString("VideoLink");
							promo.audioFile = jObject.optString("AudioFile");
							promo.message = jObject.optString("Message");
							promo.backgroundImage = jObject.optString("BackgroundImage");
							promo.remarks = jObject.optString("Remarks");
							promo.linkType = jObject.optString("LinkType");
							promo.linkURL = jObject.optString("LinkURL");
							promo.product = jObject.optString("Product");
							promo.app = jObject.optString("App");
							promo.email = jObject.optString("Email");
							promo.url = jObject.optString("URL");
							promo.htmlContent = jObject.optString("HTMLContent");
							promo.fullDescription = jObject.optString("FullDescription");
							promo.audioFileUrl = jObject.optString("AudioFileURL");
							promo.backgroundImageUrl = jObject.optString("BackgroundImageURL");
							promo.imageToDisplay = jObject.optString("ImageToDisplay");
							promo.imageToDisplayUrl = jObject.optString("ImageToDisplayURL");
							promo.componentLicenseId = jObject.optString("ComponentLicenseID");
							promo.componentName = jObject.optString("ComponentName");

							promotions.add(promo);
						}

						// An empty answer leaves the user on this page with no message.
						if (!promotions.isEmpty())
						{
							Fragment fragment = new ListStorePromotionFragment();
							FragmentManager fragmentManager = activity.getSupportFragmentManager();
							FragmentTransaction transaction = fragmentManager.beginTransaction();

							// The TypeToken keeps the generic element type, so Gson writes each
							// entry as a StorePromotion; the list fragment reads the result back
							// from the "promos" argument.
							Type type = new TypeToken<List<StorePromotion>>()
							{
							}.getType();
							Gson gson = Util.getGson();
							Bundle bundle = new Bundle();
							String promoStr = gson.toJson(promotions, type);
							bundle.putString("promos", promoStr);
							fragment.setArguments(bundle);

							transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
							transaction.replace(R.id.frame_container, fragment);
							// Put on the back stack so Back returns to this store's detail page. The
							// download may end after the user has left the app, so state loss is
							// allowed.
							transaction.addToBackStack(null);
							transaction.commitAllowingStateLoss();

							spinner.setVisibility(View.GONE);

						}
						else
						{
							spinner.setVisibility(View.GONE);
						}
					}
					catch (JSONException e)
					{
						Log.e(TAG, e.getMessage());
					}
				}
			}

			// Hidden here as well, so the spinner also goes away after a null response, an
			// unsuccessful request or a JSON error.
			spinner.setVisibility(View.GONE);
		}

	}
}
