/*
 * Shows the sub-categories of one category as a list and opens the next screen when one is tapped.
 * The arguments carry the chosen Category and MobileHomeTile as JSON. onCreateView decodes them
 * and starts DownloadSubCategory, which fetches the category's children from the web service on a
 * background thread. It then parses the "Data" array into SubCategory objects and hands them to
 * generateStoreListLayout. A tap either nests another CategoryProductFragment, opens
 * ProductFragmentDynamic, or builds a Promotion for PromotionFragment, chosen by the item's action
 * and its sub-category count. The task is cancelled in onStop and onDestroy, and onStart starts a
 * new one if the previous task was cancelled.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.npi.blureffect.ImageUtils;
import com.zennefen.apps.dev.blynk.cbb.adapter.CategoryProductAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.MobileHomeTile;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.bean.SubCategory;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryProductFragment extends Fragment {

	private View mainView;
	private Activity activity;
	private TextView errorText;
	private ListView listView;
	private Category category;
	private MobileHomeTile tile;
	private int actualScreen;
	private static String TAG = CategoryProductFragment.class.getCanonicalName();
	private DownloadSubCategory task; 
	private SlidingMenuActivity sc;
	private ProgressBar spinner;
	private AppConfig config;
	private ImageView mBlurredImage;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		// Masking keeps only the screen-size bucket (small, normal, large or xlarge) from the
		// packed screenLayout bits.
		actualScreen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		config = Util.getConfigFromPreference(activity);

		Log.e("", "in categoryProductFragment");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.category_product_fragment, container, false);
		
		ImageUtils.getScreenWidth(activity);

		listView = (ListView)mainView.findViewById(R.id.list_layout);
		errorText = (TextView) mainView.findViewById(R.id.error);


		if (config.layoutPageStyle.equalsIgnoreCase("compact")) {
		}

		Bundle bundle = getArguments();
		// Both values are JSON strings. category.id drives the download, and tile is passed on to
		// whichever screen a tap opens.
		String choosenCategory = bundle.getString("category");
		String choosenTile = bundle.getString("tile");

		Gson gson = new Gson();
		category = gson.fromJson(choosenCategory, Category.class);
		tile = gson.fromJson(choosenTile, MobileHomeTile.class);

		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity)activity).customizedActionBarTitleAndSlideInMenu("Categories");
		}

		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);

		spinner = (ProgressBar)mainView.findViewById(R.id.progressBar1);
		// The dimensions come from resources in pixels, and the int cast drops any fraction.
		spinner.getLayoutParams().height = (int) getActivity().getResources().getDimension(R.dimen.progress_bar_height);
		spinner.getLayoutParams().width = (int) getActivity().getResources().getDimension(R.dimen.progress_bar_width);
		spinner.invalidate();

		// The spinner stays hidden until the task's onPreExecute shows it.
		spinner.setVisibility(View.GONE);

		task = new DownloadSubCategory();
		// onStart runs after this and sees a task that is not cancelled, so it does not start a
		// second download.
		task.execute();

		return mainView;
	}

	/**
	 * Fills the list with the sub-categories and opens the chosen one on tap.
	 */
	private void generateStoreListLayout(final List<SubCategory> categories) {
		CategoryProductAdapter adapter = new CategoryProductAdapter(activity,
				R.layout.category_product_adapter_normal, categories, "Product");
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A non-zero count opens a further level of categories, and zero opens the product
				// page.
				int subCategoryCount = categories.get(position).subCategoriesCount;
				Gson gson = new Gson();
				SubCategory subCategory = categories.get(position);
				String choosenCategory = gson.toJson(subCategory);
				String choosenTile = gson.toJson(tile);

				Bundle bundle;
				Fragment fragment;
				// optString yields the text "null" when Action is a JSON null, which is the case
				// this branch matches.
				if (subCategory.action.equalsIgnoreCase("null")){
					if (subCategoryCount != 0) {
						Log.e(TAG, "Goes to Category Product Fragment");
						fragment = new CategoryProductFragment();	
					} else {
						fragment = new ProductFragmentDynamic();
					}			
					bundle = new Bundle();
					bundle.putString("category", choosenCategory);
					bundle.putString("tile", choosenTile);
					fragment.setArguments(bundle);
				} else {
					String action = subCategory.action;
					// "Default" routes exactly like the "null" case. Any other action value is
					// treated as a promotion.
					if (action.equalsIgnoreCase("Default")){
						if (subCategoryCount != 0) {
							Log.e(TAG, "Goes to Category Product Fragment");
							fragment = new CategoryProductFragment();	
						} else {
							fragment = new ProductFragmentDynamic();
						}			
						bundle = new Bundle();
						bundle.putString("category", choosenCategory);
						bundle.putString("tile", choosenTile);
						fragment.setArguments(bundle);
					} else {
						// The sub-category's display and media fields are copied into a Promotion.
						// The company identity comes from the tile, because a sub-category carries
						// none.
						Promotion categoryPromo = new Promotion();
						categoryPromo.companyId = tile.companyId;
						categoryPromo.company = tile.company;
						categoryPromo.title = subCategory.actionName;
						categoryPromo.bannerLabel = subCategory.name;
						categoryPromo.videoFile = subCategory.videoFile;
						categoryPromo.videoPosX = subCategory.videoPosX;
						categoryPromo.videoPosY = subCategory.videoPosY;
						categoryPromo.videoSizeX = subCategory.videoSizeX;
						categoryPromo.videoSizeY = subCategory.videoSizeY;
						categoryPromo.videoLink = subCategory.videolink;
						categoryPromo.backgroundImage = subCategory.backgroundImage;
						categoryPromo.backgroundImageUrl = subCategory.backgroundImageUrl;
						categoryPromo.linkType = subCategory.linkType;
						categoryPromo.linkUrl = subCategory.linkUrl;
						categoryPromo.action = subCategory.action;
						categoryPromo.id1 = subCategory.id1;
						categoryPromo.createdBy = subCategory.createdBy;
						categoryPromo.action1 = subCategory.action;
						categoryPromo.actionName = subCategory.actionName;
						categoryPromo.youtubeVideoURL = subCategory.youtubeVideoUrl;
						categoryPromo.audioFile = subCategory.audioFile;
						categoryPromo.audioFileUrl = subCategory.audioFileUrl;
						categoryPromo.message = subCategory.message;
						categoryPromo.remarks = subCategory.remarks;
						categoryPromo.email = subCategory.email;
						categoryPromo.url = subCategory.url;
						categoryPromo.htmlContent = subCategory.htmlContent;
						categoryPromo.fullDescription = subCategory.fullDescription;
						categoryPromo.audioFileUrl = subCategory.audioFileUrl;
						categoryPromo.imageToDisplay = subCategory.imageToDisplay;
						categoryPromo.imageToDisplayURL = subCategory.imageToDisplayUrl;
						categoryPromo.product =subCategory.product;
						categoryPromo.extraData = subCategory.extraData;

						// The promotion travels to PromotionFragment as JSON under "choosenPromo",
						// not under the "category" and "tile" keys.
						String choosenPromo = gson.toJson(categoryPromo);
						fragment = new PromotionFragment();	
						bundle = new Bundle();
						bundle.putString("choosenPromo", choosenPromo);
						fragment.setArguments(bundle);
					}					
				}
				
				// The new screen replaces this one in frame_container. Adding the transaction to
				// the back stack lets Back return to this list.
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				transaction.replace(R.id.frame_container, fragment);
				transaction
				.addToBackStack(null);
				transaction.commit();
			}


		});

	}

	/**
	 * Background download and parse of the sub-category list. A new instance is needed for each
	 * run, because an AsyncTask can execute only once.
	 */
	private class DownloadSubCategory extends AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;
		private List<SubCategory> subCategories;

		@Override
		protected void onPreExecute() {         

			spinner.setVisibility(View.VISIBLE);
			// A new list is made for each task, so a restarted download never appends to the
			// entries of an earlier run.
			subCategories = new ArrayList<SubCategory>();
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				// The request URL is built from the parent category's id.
				String rawURL = ResourceManager.getSubCategories(category.id);
				response = WebserviceAssessor.getData(rawURL, null);
			} catch (final Exception e) {
				Log.e(TAG, "e125="+e.getMessage());
				final FragmentActivity act = getActivity();
				if (act != null) {
					act.runOnUiThread(new Runnable() {
						public void run() {
							spinner.setVisibility(View.INVISIBLE);      
							Toast.makeText(act, "Error! "+e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			// After an exception, response stays null, and onPostExecute then does nothing.
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			// When success is false, nothing here runs, so the spinner keeps the state
			// onPreExecute gave it.
			if (response != null){
				if (response.success) {               
					try{
						String json = response.message;
						JSONObject jResult = new JSONObject(json);
						// The body must be an object with a "Data" array; otherwise a
						// JSONException jumps to the catch below.
						JSONArray jArray = jResult.getJSONArray("Data");

						for (int i = 0; i < jArray.length(); i++) {

							SubCategory subCategory = new SubCategory();
							JSONObject jObject = jArray.getJSONObject(i);

							// The opt getters never throw: a missing key gives "", false or 0.
							subCategory.catalogId = jObject.optString("CatalogId");
							subCategory.description = jObject.optString("Description");
							subCategory.groupByBrandInMenu = jObject.optBoolean("GroupByBrandInMenu");
							subCategory.id = jObject.optString("Id");
							subCategory.imageUrl = jObject.optString("ImageUrl");
							subCategory.inNavigationMenu = jObject.optBoolean("InNavigationMenu");
							subCategory.isActive = jObject.optBoolean("IsActive");
							subCategory.name = jObject.optString("Name");
							subCategory.parentCategoryId = jObject.optString("ParentCategoryId");
							subCategory.productsCount = jObject.optInt("ProductsCount");
							subCategory.subCategoriesCount = jObject.optInt("SubCategoriesCount");
							subCategory.thumbnailImage = jObject.optString("ThumbnailImage");
							subCategory.updatedBy = jObject.optString("UpdatedBy");
							subCategory.updatedOn = jObject.optString("UpdatedOn");
							subCategory.catalog = jObject.optString("Catalog");
							subCategory.parentCategory = jObject.optString("Parent Category");
							subCategory.image = jObject.optString("Image");
							subCategory.thumbnail = jObject.optString("Thumbnail");
							subCategory.createdOn = jObject.optString("CreatedOn");
							subCategory.sequence = jObject.optInt("Sequence");
							subCategory.tapAction = jObject.optString("TapAction");
							subCategory.actionType = jObject.optString("ActionType");
							subCategory.id1 = jObject.optString("ID1");
							subCategory.createdBy = jObject.optString("Created by");
							subCategory.dateCreated = jObject.optString("Date created");
							subCategory.action = jObject.optString("Action");
							subCategory.actionName = jObject.optString("ActionName");
							subCategory.youtubeVideoUrl = jObject.optString("YoutubeVideoURL");
							subCategory.videoFile = jObject.optString("VideoFile");
							subCategory.videoPosX = jObject.optInt("VideoPosX");
							subCategory.videoPosY = jObject.optInt("VideoPosY");
							subCategory.videoSizeX = jObject.optInt("VideoSizeX");
							subCategory.videoSizeY = jObject.optInt("VideoSizeY");
							subCategory.videolink = jObject.optString("Videolink");
							subCategory.audioFile = jObject.optString("AudioFile");
							subCategory.message = jObject.optString("Message");
							subCategory.backgroundImage = jObject.optString("BackgroundImage");
							subCategory.remarks = jObject.optString("Remarks");
							subCategory.linkType = jObject.optString("LinkType");
							subCategory.linkUrl = jObject.optString("LinkURL");
							subCategory.product = jObject.optString("Product");
							subCategory.app = jObject.optString("App");
							subCategory.email = jObject.optString("Email");
							subCategory.url = jObject.optString("URL");
							subCategory.htmlContent = jObject.optString("HTMLContent");
							subCategory.fullDescription = jObject.optString("FullDescription");
							subCategory.audioFileUrl = jObject.optString("AudioFileURL");
							subCategory.backgroundImageUrl = jObject.optString("BackgroundImageURL");
							subCategory.imageToDisplay = jObject.optString("ImageToDisplay");
							subCategory.imageToDisplayUrl = jObject.optString("ImageToDisplayURL");
							subCategory.componentLicenseId = jObject.optString("ComponentLicenseID");
							subCategory.componentName = jObject.optString("ComponentName");
							// Unlike the opt calls, getString throws when ExtraData is absent, and
							// the whole batch then goes to the catch.
							subCategory.extraData = jObject.getString("ExtraData");
							Log.e(TAG, "extra data = " + subCategory.extraData);
							subCategories.add(subCategory);
						}

						// An empty "Data" array shows the "No Categories Found" message in place
						// of the list.
						if (!subCategories.isEmpty()) {
							errorText.setVisibility(View.GONE);
							generateStoreListLayout(subCategories);
						} else {
							errorText.setText("No Categories Found");
							errorText.setVisibility(View.VISIBLE);
						}

						spinner.setVisibility(View.INVISIBLE);	

					}catch (JSONException e) {
						// On a parse failure, only the log is written: no list is shown, and the
						// spinner stays visible.
						Log.e(TAG,e.getMessage());
					}

				}
			}
		}

		protected void onCancelled() 
		{
			// After cancel, onPostExecute is not called, so the spinner is hidden here.
			spinner.setVisibility(View.INVISIBLE); 
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (task != null) {
			// cancel(true) also interrupts the background thread if the request is still running.
			if (!task.isCancelled())
				task.cancel(true);   	
		}      
	}


	@Override
	public void onStart() {
		super.onStart();

		// Only a task cancelled in onStop is replaced. A finished task is left alone, so a
		// completed list is not fetched again.
		if (task != null && task.isCancelled()) {
			task = new DownloadSubCategory();
			task.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The task is cancelled on stop as well, and onStart starts a new download when the
		// fragment returns.
		if (task != null) {
			// A finished task is not marked cancelled, which is what keeps onStart from
			// downloading again.
			if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled())
				task.cancel(true);   	
		}      
	}
}
