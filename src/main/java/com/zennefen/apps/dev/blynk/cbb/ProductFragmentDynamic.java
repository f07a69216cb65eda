/*
 * Shows the products of one category in a grid. The category arrives as Gson JSON in the
 * "category" argument, a background task fetches that category's products from the web service,
 * and the parsed list feeds a ProductAdapter on the GridView. The thumbnail type in the stored app
 * config picks the layout: three columns for PRICE, two columns for any other type. The lifecycle
 * callbacks cancel an unfinished download when the fragment stops or is destroyed, and start a
 * fresh one on the next start if the last one was cancelled. Tapping a cell replaces the frame
 * container with a ProductDetailFragment built from the tapped product.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.adapter.ProductAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs a "category" argument holding a Gson-serialized Category; onCreateView reads
 * getArguments() directly, so the fragment must get setArguments before it is shown.
 */
public class ProductFragmentDynamic extends Fragment {

    private final static String TAG = ProductFragmentDynamic.class.getCanonicalName();
    private View view;
    private TextView productName, totalProduct, errorText;
    private GridView gridview;
    private ProgressBar spinner;
    /**
     * The running or most recent download; onStart, onStop and onDestroy test its cancelled and
     * finished state to decide whether to cancel it or start a new one.
     */
    private DownloadProduct task;
    /**
     * Filled on the main thread by DownloadProduct and handed to the adapter as the same list;
     * onPreExecute clears it before each download.
     */
    private List<Product> products;
    private Category category;
    private AppConfig config;
    private FragmentActivity activity;
    /**
     * Raw category JSON, kept so the tap handler can pass it unchanged to the detail fragment.
     */
    private String choosenCategory;
    /**
     * Screen size bucket from the configuration, handed to ProductAdapter.
     */
    private int actualScreen ;
    private float screenWidth;
    private Flag.ProductType proType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout and drops
        // the other flags packed into it, so the value compares directly with constants such as
        // SCREENLAYOUT_SIZE_LARGE.
        actualScreen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Log.e("", "in product fragment dynamic");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        config = Util.getConfigFromPreference(activity);

        //PRODUCT THUMBNAIL TYPE FROM THE CONFIG
        AppConfig config2 = Util.getConfigFromPreference(activity);
        int choosenType = config2.productThumbType;
        Log.e(TAG, "*****choosenType = " + choosenType);
        // getType maps the stored integer to a ProductType; only PRICE selects the three-column
        // layout below.
        proType = Flag.ProductType.getType(choosenType);

        //BASED ON THAT TYPE BELOW, CHOOSE THE LAYOUT
        if (proType == Flag.ProductType.PRICE) {
            view = inflater.inflate(R.layout.product_fragment_three_column, container, false);
        }else {
            view = inflater.inflate(R.layout.product_fragment_two_column, container, false);
        }
        ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view.findViewById(R.id.top_layout_bar), config2);
        Util.showTabMenu(activity);

        choosenCategory = getArguments().getString("category");
        Gson gson = new Gson();
        category = gson.fromJson(choosenCategory, Category.class);

        gridview = (GridView) view.findViewById(R.id.gridview);

        /************* SET TWO COLUMN GRIDVIEW ************/
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels ;
        Log.e(TAG, "GRID VIEW screenWIDTH = " + screenWidth);
        // Half the screen width in pixels, e.g. a 1080 px wide screen gives 540 px columns; this
        // width is applied whichever layout was inflated.
        final int columnWidth = (int) (screenWidth /2);
        Log.e(TAG, "GRID VIEW  = " + gridview);
        Log.e(TAG, "GRID VIEW columnWIDTH = " + columnWidth);
        gridview.setColumnWidth(columnWidth);
        /************ END SET COLUMN **********************/

        productName = (TextView) view.findViewById(R.id.product_name);
        productName.setText(category.name);
        totalProduct = (TextView) view.findViewById(R.id.total_product);

        spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        spinner.setVisibility(ProgressBar.GONE);

        products = new ArrayList<Product>();

        task = new DownloadProduct();
        // execute runs onPreExecute at once on this thread, so spinner and products must be set
        // before this call; errorText can be looked up afterwards because it is first used in
        // onPostExecute, which runs later on the main thread.
        task.execute(category.id);

        errorText = (TextView) view.findViewById(R.id.error);

        // The title and back control go through whichever host activity type is present; any other
        // host keeps its action bar unchanged.
        if (activity instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) activity).customizedActionBarTitleCartAndBack(category.name, "Category" + "  ");
        } else if (activity instanceof TabMenuActivity) {
            ((TabMenuActivity) activity).customizedActionBarTitleAndBack(category.name, "Category" + "  ");
        }
        ColorChanger.changeProductPageBackgroundColor((ViewGroup) view, config2);
        // The category name is still set on this view, but the bar is hidden because the action
        // bar already shows the name.
        view.findViewById(R.id.product_name).setVisibility(View.GONE); //hide product name top bar
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts doInBackground if it is running, and a cancelled task gets
        // onCancelled instead of onPostExecute, so no views are updated after destruction.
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

    /**
     * Performs the web service call on a worker thread; every view update happens in the callbacks
     * that run on the main thread.
     */
    private final class DownloadProduct extends AsyncTask<String, Void, CommandResponse> {

        /**
         * Set in doInBackground and returned as the result; each instance is executed once, so it
         * starts as null.
         */
        private CommandResponse response;

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(ProgressBar.VISIBLE);
            // Clearing drops products left from an earlier run before a restarted download refills
            // the list.
            products.clear();
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            try {

                String categoryId = params[0];
                // If getData throws, response is still null when it is returned, and onPostExecute
                // then shows the error on the main thread.
                response = WebserviceAssessor.getData(ResourceManager.getProducts(categoryId), null);
            } catch (Exception e) {
                Log.e(TAG, "*** " + e.getMessage());
            }

            return response;
        }

        @Override
        protected void onPostExecute(final CommandResponse response) {
            if (response == null) {
                errorText.setText("No Products Found");
                errorText.setVisibility(View.VISIBLE);
                spinner.setVisibility(ProgressBar.GONE);
                return;
            }

            // When success is false the parsing below is skipped and the error is shown instead.
            boolean success = response.success;

            // Response: { Data: { Products: [ { ... }, ... ] } }
            try {
                if (success) {
                    String json = response.message;
                    Log.e("", "msg=" + json);
                    JSONObject obj1 = new JSONObject(json);
                    JSONObject obj2 = obj1.getJSONObject("Data");
                    final JSONArray array = obj2.getJSONArray("Products");
                    Product prod;
                    JSONObject jObject;
                    // Every key is read with a strict getter, so a product that lacks a key or
                    // holds a value of the wrong type throws JSONException; the catch below then
                    // shows the error, and no adapter is set, although the products parsed so far
                    // stay in the list.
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
                        // The JSON double is narrowed to float, so prices keep only about seven
                        // significant digits.
                        prod.price = (float) jObject.getDouble("Price");
                        prod.priceSetId = jObject.getString("PriceSetId");
                        prod.primaryImageUrl = jObject.getString("PrimaryImageUrl");
                        prod.shippingSetId = jObject.getString("ShippingSetId");
                        prod.sku = jObject.getString("Sku");
                        prod.tags = jObject.getString("Tags");
                        // getInt truncates a fractional number, e.g. a Balance of 2.7 is stored as
                        // 2.
                        prod.balance = jObject.getInt("Balance");

                        products.add(prod);
                    }
                    if (!products.isEmpty()) {
                        int total = products.size();
                        // One product reads "1 item"; three products read "3 items".
                        if (total == 1 || total == 0) {
                            totalProduct.setText(total + " item");
                        } else {
                            totalProduct.setText(total + " items");
                        }
                        errorText.setVisibility(View.INVISIBLE);

                        // The adapter gets the fragment's products list and the size bucket read
                        // in onCreate.
                        gridview.setAdapter(new ProductAdapter(activity, products, actualScreen));

                        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                                // The product is read back through the adapter and serialized with
                                // Gson, so the detail fragment receives a JSON copy and not this
                                // object.
                                Product product = (Product) l.getItemAtPosition(position);
                                Fragment fragment = new ProductDetailFragment();
                                Gson gson = new Gson();
                                String choosenProduct = gson.toJson(product);
                                Bundle bundle = new Bundle();
                                bundle.putString("choosenProduct", choosenProduct);
                                bundle.putString("choosenCategory", choosenCategory);
                                bundle.putInt("position", position);
                                bundle.putInt("totalProduct", products.size());
                                fragment.setArguments(bundle);
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                                // With replace plus addToBackStack, Back pops the detail and
                                // recreates this fragment's view, which runs onCreateView again
                                // and starts a new download.
                                ft.replace(R.id.frame_container, fragment, "Product Detail");
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        });
                    } else {
                        // Reached when the response is a success but its Products array is empty.
                        errorText.setText("No Products Found");
                        errorText.setVisibility(View.VISIBLE);
                    }
                    // The spinner is hidden after a successful response has been parsed
                    // completely; a failure hides it in the branches below.
                    spinner.setVisibility(ProgressBar.GONE);
                } else {
                    errorText.setText("No Products Found");
                    errorText.setVisibility(View.VISIBLE);
                    spinner.setVisibility(ProgressBar.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "something wrong");
                errorText.setText("No Products Found");
                errorText.setVisibility(View.VISIBLE);
                spinner.setVisibility(ProgressBar.GONE);
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the spinner has to be hidden here.
            spinner.setVisibility(ProgressBar.GONE);
        }
    }
}
