/*
 * Shows one category as a split view. A large image, title and description show the selected
 * product, and a row of thumbnails, one for each product, changes the selection when tapped. The
 * category arrives as Gson JSON in the "category" argument. A background task downloads that
 * category's products from the web service, and the products are parsed on the main thread, with
 * the first product shown once loading ends. Stopping or destroying the fragment cancels an
 * unfinished download, and the next start restarts a download that was cancelled.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSplitOneFragment extends Fragment {
    private static String TAG = ProductSplitOneFragment.class.getCanonicalName();

    private View mainView;
    /**
     * Receives one thumbnail ImageView for each product, created in onPostExecute.
     */
    private LinearLayout logoContainer;
    /**
     * Main image of the selected product; title and description are updated with it.
     */
    private ImageView logoImage;
    private TextView title, description;
    private DownloadProduct task;
    private ProgressBar spinner;
    private List<Product> products;
    private Activity activity;
    private Category category;
    private String choosenCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.product_split_one_fragment, container, false);

        spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);

        logoContainer = (LinearLayout) mainView.findViewById(R.id.logo_container);
        logoImage = (ImageView) mainView.findViewById(R.id.logo_image);
        title = (TextView) mainView.findViewById(R.id.title);
        description = (TextView) mainView.findViewById(R.id.description);

        activity = getActivity();

        // The fragment must be created with a "category" argument; without arguments,
        // getArguments() returns null and this line throws.
        choosenCategory = getArguments().getString("category");
        Gson gson = new Gson();
        category = gson.fromJson(choosenCategory, Category.class);

        if (activity instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) activity).customizedActionBarTitleCartAndBack(category.name, "Category" + "  ");
        } else if (activity instanceof TabMenuActivity) {
            ((TabMenuActivity) activity).customizedActionBarTitleAndBack(category.name, "Category" + "  ");
        }

        products = new ArrayList<Product>();

        task = new DownloadProduct();
        // execute runs onPreExecute at once on this thread, which touches spinner and products, so
        // both must be set before this call.
        task.execute(category.id);

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts doInBackground if it is running, and the task then gets
        // onCancelled instead of onPostExecute, so the views are left alone.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a task cancelled by onStop is restarted; on the first start and after a finished
        // load the task is not cancelled, so nothing is fetched again.
        if (task != null && task.isCancelled()) {
            task = new DownloadProduct();
            task.execute(category.id);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The FINISHED check keeps a completed download from being marked cancelled, which would
        // otherwise make onStart fetch the products again.
        if (task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private final class DownloadProduct extends AsyncTask<String, Void, CommandResponse> {

        private CommandResponse response;

        @Override
        protected void onPreExecute() {
            // The spinner stays visible until onPostExecute or onCancelled hides it.
            spinner.setVisibility(ProgressBar.VISIBLE);
            products.clear();
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            try {

                String categoryId = params[0];
                response = WebserviceAssessor.getData(ResourceManager.getProducts(categoryId), null);
            } catch (Exception e) {
                Log.e(TAG, "*** " + e.getMessage());
            }

            // If getData throws, response is null here, and onPostExecute only hides the spinner.
            return response;
        }

        @Override
        protected void onPostExecute(final CommandResponse response) {
            // With no response the screen stays empty and no error text is shown.
            if (response == null) {
                spinner.setVisibility(ProgressBar.GONE);
                return;
            }
            spinner.setVisibility(ProgressBar.GONE);
            boolean success = response.success;
            try {
                if (success) {
                    String json = response.message;
                    Log.e("", "msg=" + json);
                    JSONObject obj1 = new JSONObject(json);
                    JSONObject obj2 = obj1.getJSONObject("Data");
                    final JSONArray array = obj2.getJSONArray("Products");
                    Product prod;
                    JSONObject jObject;
                    // Each key is read with a strict getter, so a missing key or a value of the
                    // wrong type throws JSONException before any thumbnail is added, and the catch
                    // below only logs it.
                    for (int i = 0; i < array.length(); i++) {
                        prod = new Product();
                        jObject = array.getJSONObject(i);
                        prod.allowDelivery = jObject.getBoolean("AllowDelivery");
                        prod.allowPickup = jObject.getBoolean("AllowPickup");
                        prod.attributeSetId = jObject.getString("AttributeSetId");
                        prod.brand = jObject.getString("Brand");
                        prod.description = jObject.getString("Description");
                        prod.id = jObject.getString("Id");
                        prod.isActive = jObject.getBoolean("IsActive");
                        prod.isSearchable = jObject.getBoolean("IsSearchable");
                        prod.name = jObject.getString("Name");
                        prod.price = (float) jObject.getDouble("Price");
                        prod.priceSetId = jObject.getString("PriceSetId");
                        prod.primaryImageUrl = jObject.getString("PrimaryImageUrl");
                        prod.shippingSetId = jObject.getString("ShippingSetId");
                        prod.sku = jObject.getString("Sku");
                        prod.tags = jObject.getString("Tags");
                        prod.balance = jObject.getInt("Balance");

                        products.add(prod);
                    }
                    // With an empty list, or a response that is not a success, the main area
                    // stays empty.
                    if (!products.isEmpty()) {
                        // The first product fills the main area until a thumbnail is tapped.
                        Cache.get().getImageLoader(activity).displayImage(logoImage, products.get(0).primaryImageUrl, R.drawable.empty, 200);
                        title.setText(products.get(0).name);
                        description.setText(products.get(0).description);
                        for (final Product pro : products) {
                            // LayoutParams sizes are raw pixels, so each thumbnail is 280 by 280
                            // px whatever the screen density, centred horizontally in the
                            // container.
                            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(280, 280);
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            ImageView logo = new ImageView(activity);
                            logo.setLayoutParams(params);
                            // The thumbnail loads the same primaryImageUrl as the main image.
                            Cache.get().getImageLoader(activity).displayImage(logo, pro.primaryImageUrl, R.drawable.empty, 200);
                            logoContainer.addView(logo);
                            // tapping a thumbnail shows that product in the main area
                            logo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Cache.get().getImageLoader(activity).displayImage(logoImage, pro.primaryImageUrl, R.drawable.empty, 200);
                                    title.setText(pro.name);
                                    description.setText(pro.description);
                                }
                            });
                        }

                        spinner.setVisibility(ProgressBar.GONE);
                    }
                }
            } catch (Exception e) {
                // Parse failures are only logged; the spinner was already hidden before parsing
                // began.
                Log.e(TAG, "something wrong");
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the spinner has to be hidden here.
            spinner.setVisibility(ProgressBar.GONE);
        }
    }
}
