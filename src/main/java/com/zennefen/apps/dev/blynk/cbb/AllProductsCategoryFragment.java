/*
 * Shows the configured company's product categories as a list, downloaded in the background.
 * onCreate records the screen-size class and loads the stored app config. onCreateView inflates
 * the layout, sizes the spinner and starts DownloadAllCategory when the config has a company id.
 * The task's onPostExecute parses the response into the shared subCategories list and then either
 * calls generateProductsListLayout or shows the error text. onStop cancels an unfinished task,
 * onStart replaces a cancelled one with a new download, and onDestroy cancels whatever is still
 * running.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.npi.blureffect.ImageUtils;
import com.zennefen.apps.dev.blynk.cbb.adapter.CategoryProductAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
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

public class AllProductsCategoryFragment extends Fragment {
	private View mainView;
	private List<SubCategory> subCategories;
	private FragmentActivity activity;
	private ListView listView;
	private ImageView mBlurredImage;
	private TextView errorText;
	private ProgressBar spinner;
	private int actualScreen;
	private String companyId;
	private DownloadAllCategory task;
	private MenuItem closeMenu;
	private SearchView searchView;
	private AppConfig config;
	private static String TAG = AllProductsCategoryFragment.class
			.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		subCategories = new ArrayList<SubCategory>();
		// Masking keeps only the size bits of screenLayout, so the value can be matched against
		// the SCREENLAYOUT_SIZE constants in generateProductsListLayout.
		actualScreen = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// onCreateView reads appFont and companyId from this config without a null check, so it
		// has to be loaded before the view is built.
		config = Util.getConfigFromPreference(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("", "In All ProductsCategorFragment");
		activity = getActivity();
		Util.getFontType(config.appFont);

		// The host's product tab icon and label are recoloured only when the host is a
		// TabMenuActivity. The close menu item and search view are hidden only when both fields
		// are set.
		if (activity instanceof TabMenuActivity) {
			TabMenuActivity sc = (TabMenuActivity) activity;

			if (closeMenu != null && searchView != null) {
				closeMenu.setVisible(false);
				searchView.setVisibility(View.INVISIBLE);
			}
			ImageView productIcon = (ImageView) activity
					.findViewById(R.id.product_icon);
			TextView productText = (TextView) activity
					.findViewById(R.id.product_text);
			sc.changeColor(productIcon, productText);

		}
		mainView = inflater.inflate(R.layout.category_product_fragment,
				container, false);

		ImageUtils.getScreenWidth(activity);

		listView = (ListView) mainView.findViewById(R.id.list_layout);
		errorText = (TextView) mainView.findViewById(R.id.error);

		companyId = config.companyId;
		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		// The spinner is sized from dimension resources and starts hidden; onPreExecute shows it
		// once a download begins.
		spinner.getLayoutParams().height = (int) getActivity().getResources()
				.getDimension(R.dimen.progress_bar_height);
		spinner.getLayoutParams().width = (int) getActivity().getResources()
				.getDimension(R.dimen.progress_bar_width);
		spinner.invalidate();
		spinner.setVisibility(View.GONE);

		// With no company id nothing is downloaded, so the list stays empty and the spinner stays
		// hidden.
		if (companyId != null) {
			task = new DownloadAllCategory();
			task.execute();
		}

		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView,
				config);
		return mainView;
	}

	/**
	 * Builds the adapter for the current screen size and attaches it to the list. On every size
	 * except normal the adapter stays null, and setAdapter(null) leaves the list with no rows.
	 */
	private void generateProductsListLayout(List<SubCategory> subCategories) {
		CategoryProductAdapter adapter = null;

		// Only normal-sized screens get a list adapter
		switch (actualScreen) {
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			adapter = new CategoryProductAdapter(activity,
					R.layout.category_product_adapter_normal, subCategories,
					"Category");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			break;
		case 4:
			break;
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts the background thread if the request is still running.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A download cancelled in onStop is started again here, as the view is not recreated.
		if (task != null && task.isCancelled()) {
			task = new DownloadAllCategory();
			task.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a pending or running task is cancelled. A finished task is left alone, so
		// isCancelled stays false and onStart does not download again.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	/**
	 * The request runs on a background thread, while onPreExecute, onPostExecute and onCancelled
	 * run on the main thread and touch the fragment's views.
	 */
	private class DownloadAllCategory extends
			AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {

			try {
				Log.e(TAG, "company id = " + companyId);
				// Any exception is logged and swallowed, so response stays null and onPostExecute
				// shows the internet error text.
				response = WebserviceAssessor.getData(
						ResourceManager.getAllProducts(companyId), null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			// A null or unsuccessful response shows the connection error instead of a list.
			boolean success = response != null && response.success;

			try {
				if (success) {

					String json = response.message;
					Log.e(TAG, json);

					// Each get call here throws JSONException if "Data" or a required key is
					// missing or has the wrong type. The catch below only logs it, so the spinner
					// and error text stay as they were and subCategories may be partly filled.
					JSONObject jobj = new JSONObject(json);
					JSONArray jArray = jobj.getJSONArray("Data");
					// A second run in the same instance, as when the view is built again, starts
					// from an empty list.
					subCategories.clear();
					for (int i = 0; i < jArray.length(); i++) {

						SubCategory subCategory = new SubCategory();

						JSONObject jObject = jArray.getJSONObject(i);
						subCategory.catalogId = jObject.getString("CatalogId");
						subCategory.description = jObject
								.getString("Description");
						subCategory.groupByBrandInMenu = jObject
								.getBoolean("GroupByBrandInMenu");
						subCategory.id = jObject.getString("Id");
						subCategory.imageUrl = jObject.getString("ImageUrl");
						subCategory.inNavigationMenu = jObject
								.getBoolean("InNavigationMenu");
						subCategory.isActive = jObject.getBoolean("IsActive");
						subCategory.name = jObject.getString("Name");
						subCategory.parentCategoryId = jObject
								.getString("ParentCategoryId");
						subCategory.productsCount = jObject
								.getInt("ProductsCount");
						subCategory.subCategoriesCount = jObject
								.getInt("SubCategoriesCount");
						subCategory.thumbnailImage = jObject
								.getString("ThumbnailImage");
						subCategory.updatedBy = jObject.getString("UpdatedBy");
						subCategory.updatedOn = jObject.getString("UpdatedOn");

						subCategories.add(subCategory);
					}

					// An empty "Data" array reaches this branch and shows "No Categories Found"
					// instead of a list.
					if (!subCategories.isEmpty()) {
						errorText.setVisibility(View.GONE);
						generateProductsListLayout(subCategories);
					} else {
						errorText.setText("No Categories Found");
						errorText.setVisibility(View.VISIBLE);
					}

					// The spinner is hidden in both the success and the error branch, but not when
					// parsing throws.
					spinner.setVisibility(View.INVISIBLE);
				} else {
					errorText.setText(R.string.internet_error);
					errorText.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.INVISIBLE);
				}

			} catch (JSONException e) {

				Log.e(TAG, e.getMessage());
			}
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);
		}
	}

}
