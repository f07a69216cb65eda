/*
 * Lets the user pick a delivery method for the order saved in preferences, then fetches its fee
 * and moves on to payment. Creating the view builds the header, logo and a sliding banner, then
 * starts DownloadShippingMethod. That task posts an order summary map (weight, total, item count,
 * address, company) and fills a list from the reply. Tapping a row adds the chosen method ID to
 * that same map and starts CalculateShippingFee, which reuses the first task's progress dialog. On
 * success it hands the fee to PaymentOptionFragment. The activity, config, order, method list and
 * banner animation are fields shared by the inner tasks.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.adapter.ShippingMethodAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.ShippingMethod;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupDeliveryFragment extends Fragment {
    private static String TAG = PickupDeliveryFragment.class
            .getCanonicalName();

    private View mainView;
    /**
     * Cached in onCreate and used by every task and by the fragment transaction, so the fragment
     * must already be attached when onCreate runs.
     */
    private FragmentActivity activity;
    private AppConfig config;

    private TextView title;
    private ImageView logoIcon;
    private ListView listShoppingMethod;
    private TextView error;
    private Order order;
    /**
     * Created once in onCreate, cleared before each download and filled on the main thread; the
     * adapter is built over this same list.
     */
    private List<ShippingMethod> shippingMethods;
    private ShippingMethodAdapter adapter;

    private FrameLayout bannerLayout;
    private RelativeLayout bannerImage;
    /**
     * Built in onCreateView and started on the banner by whichever path supplies its background.
     */
    private Animation translateAnimation;

    private int actualScreen;
    private int displayWidth;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Hides the platform action bar's title text while this fragment is created.
        activity.getActionBar().setDisplayShowTitleEnabled(false);

        actualScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        shippingMethods = new ArrayList<ShippingMethod>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.pickup_delivery_fragment,
                container, false);

        if (getActivity() instanceof SlidingMenuActivity) {
            Log.e(TAG, "is SlidingMenuActivity2");
            ((SlidingMenuActivity) getActivity())
                    .customizedActionBarTitleAndBack(
                            "Delivery Methods", "Details");
        } else if (activity instanceof TabMenuActivity) {
            Log.e(TAG, "is TabMenuActivty");
            ((TabMenuActivity) activity).customizedActionBarTitleAndBack(
                    "Delivery Methods", "Details");
        }

        config = Util.getConfigFromPreference(activity);
        Util.hideTabMenu(activity);

        title = (TextView) mainView.findViewById(R.id.title);
        logoIcon = (ImageView) mainView.findViewById(R.id.logo_icon);

        // The non-short-circuit | evaluates both tests; the logo is loaded and shown only when
        // logoImage is neither empty nor the text "null" in any case, and logoImage must not be
        // null.
        if (!(config.logoImage.equalsIgnoreCase("null")
                | config.logoImage.isEmpty())) {

            Cache.get().getImageLoader(activity).displayImage(logoIcon,
                    config.logoImage, R.drawable.empty, 100);
            logoIcon.setVisibility(View.VISIBLE);
        }

        String titleValue = activity.getResources().getString(
                R.string.purchase_type);
        // The markup is rendered through Html.fromHtml, so the purchase_type string is shown in
        // bold.
        String html = "<b>" + titleValue + "<b>";
        title.setText(Html.fromHtml(html));

        // banner initialization
        translateAnimation = new TranslateAnimation(Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, -1200.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        // The banner slides 1200 pixels left over 12 seconds at constant speed, then back again
        // because of REVERSE, repeating forever, so one full cycle takes 24 seconds.
        translateAnimation.setDuration(12000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());

        Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        displayWidth = mDisplay.getWidth();

        bannerImage = (RelativeLayout) mainView
                .findViewById(R.id.banner_image);
        // Uses the same empty-or-"null" test as the logo; the bundled long_banner drawable is
        // shown and animated at once, otherwise the image is fetched first and animated only when
        // it arrives.
        if (config.selectDeliveryBannerURL.equalsIgnoreCase("null")
                | config.selectDeliveryBannerURL.isEmpty()) {
            Drawable drawable = activity.getResources().getDrawable(
                    R.drawable.long_banner);
            bannerImage.setBackground(drawable);
            bannerImage.startAnimation(translateAnimation);
        } else {
            new DownloadLongBanner(bannerImage)
                    .execute(config.selectDeliveryBannerURL);
        }

        // Must be loaded before the task below starts, since its background thread reads the
        // order's products, total and shipping address.
        order = Util.getOrderFromPreference(activity);

        listShoppingMethod = (ListView) mainView
                .findViewById(R.id.list_shopping_method);

        error = (TextView) mainView.findViewById(R.id.error);

        new DownloadShippingMethod().execute();

        // apply and change font type
        String fontPath = Util.getFontType(config.appFont);

        Util.applyFont(activity, mainView.findViewById(R.id.delivery_frame),
                fontPath);

        ColorChanger.changeProductPageBackgroundColor(
                (ViewGroup) mainView, config);

        return mainView;
    }

    /**
     * Fetches the banner bitmap off the main thread, then sets it as the layout background and
     * starts the shared animation; a null bitmap is only logged, leaving the banner without
     * background or animation.
     */
    private class DownloadLongBanner extends AsyncTask<String, Void, Bitmap> {

        RelativeLayout bannerImage;

        public DownloadLongBanner(RelativeLayout bannerImage) {
            this.bannerImage = bannerImage;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            final Bitmap bmp = Cache.get().getImageLoader(activity)
                    .getBitmap(url, 200);

            return bmp;
        }

        protected void onPostExecute(Bitmap bmp) {
            Log.e(TAG, "BMP= " + bmp);
            if (bmp != null) {
                Drawable drawable = new BitmapDrawable(activity.getResources(), bmp);
                bannerImage.setBackground(drawable);
                bannerImage.startAnimation(translateAnimation);
            } else {
                Log.e(TAG, "bmp null no image");
            }
        }
    }

    private class DownloadShippingMethod extends
            AsyncTask<Void, Void, CommandResponse> {

        private CommandResponse response;
        private BlynkProgressDialog progressDialog;
        /**
         * Filled in the background thread and kept after it ends; each row tap puts or overwrites
         * "ShippingMethodId" in this same instance before it is sent for the fee.
         */
        Map<String, Object> estimateOrderCapacity;

        @Override
        protected void onPreExecute() {
            // The dialog is dismissed at the end of onPostExecute on every path, and the same
            // object is later shown again by CalculateShippingFee.
            progressDialog = BlynkProgressDialog.show(activity, "title",
                    "message");
            // Cleared on the main thread before the request, so each run rebuilds the list rather
            // than appending to earlier results.
            shippingMethods.clear();
        }

        @Override
        protected CommandResponse doInBackground(Void... params) {
            try {
                estimateOrderCapacity = new HashMap<String, Object>();

                List<Product> products = order.products;

                // Weights are summed per entry, for example products of 1.5 and 2.0 give 3.5; an
                // empty product list sends weight 0 and count 0, while a null list throws and is
                // caught below.
                float totalProductWeight = 0.0f;
                for (Product p : products) {
                    totalProductWeight += p.weight;
                }
                estimateOrderCapacity.put(
                        "TotalProductWeight",
                        totalProductWeight);
                estimateOrderCapacity.put(
                        "TotalCartAmount", order.total);
                estimateOrderCapacity.put(
                        "TotalProductInCart",
                        products.size());
                estimateOrderCapacity.put(
                        "CustomerCity", order.shippingCity);
                estimateOrderCapacity.put(
                        "CustomerState", order.shippingState);
                estimateOrderCapacity.put(
                        "CustomerZIPCode",
                        order.shippingPostCode);
                estimateOrderCapacity.put(
                        "CustomerCountry",
                        order.shippingCountry);
                estimateOrderCapacity.put("CompanyId",
                        config.companyId);

                // Any exception from building or posting is logged and leaves response null.
                response = WebserviceAssessor.postData(
                        ResourceManager.getShippingMethods(),
                        estimateOrderCapacity);
            } catch (Exception e) {
                Log.e(TAG, "" + e.fillInStackTrace());
            }
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            // A null or unsuccessful response shows nothing and sets no error text; only a
            // successful reply with an empty Data array shows the error view.
            if (response != null) {
                if (response.success) {
                    try {
                        String responseString = response.message;
                        JSONObject data = new JSONObject(responseString);
                        JSONArray shippingData = data
                                .getJSONArray("Data");
                        for (int i = 0; i < shippingData.length(); i++) {
                            JSONObject jObject = shippingData
                                    .getJSONObject(i);
                            ShippingMethod method = new ShippingMethod();
                            // getString throws JSONException for any missing key, which jumps to
                            // the catch below before the adapter is set, so one incomplete entry
                            // leaves the list on screen empty.
                            method.id = jObject
                                    .getString("ID");
                            method.createdBy = jObject
                                    .getString("Created by");
                            method.dateCreated = jObject
                                    .getString("Date created");
                            method.methodName = jObject
                                    .getString("MethodName");
                            method.validityEnd = jObject
                                    .getString("ValidityEnd");
                            method.validityStart = jObject
                                    .getString("ValidityStart");
                            method.shippingType = jObject
                                    .getString("ShippingType");
                            method.varyingFactor = jObject
                                    .getString("VaryingFactor");
                            method.methodIconUrl = jObject
                                    .getString("MethodIconURL");

                            shippingMethods.add(method);
                        }

                        if (!shippingMethods.isEmpty()) {
                            adapter = new ShippingMethodAdapter(activity,
                                    shippingMethods,
                                    R.layout.shopping_method_adapter);
                            listShoppingMethod.setAdapter(adapter);
                            listShoppingMethod
                                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(
                                                AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                                            // The clicked position indexes the adapter's items.
                                            ShippingMethod shipping = (ShippingMethod) adapter
                                                    .getItem(position);
                                            String selectedMethodID = shipping.id;
                                            estimateOrderCapacity
                                                    .put("ShippingMethodId",
                                                            selectedMethodID);
                                            // Each tap starts a new fee request that shares the
                                            // same map and dialog.
                                            new CalculateShippingFee(
                                                    estimateOrderCapacity,
                                                    progressDialog)
                                                    .execute();
                                        }
                                    });
                        } else {
                            error.setText("No Shipping Methods available");
                            error.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the order summary with the chosen method ID to the fee endpoint and, on a successful
     * numeric reply, navigates to payment.
     */
    private class CalculateShippingFee extends
            AsyncTask<Void, Void, CommandResponse> {
        private CommandResponse response;
        Map<String, Object> estimateOrderCapacity;
        private BlynkProgressDialog progressDialog;

        public CalculateShippingFee(
                Map<String, Object> estimateOrderCapacity,
                BlynkProgressDialog progressDialog) {

            this.estimateOrderCapacity = estimateOrderCapacity;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            // Shows again the dialog that DownloadShippingMethod dismissed.
            progressDialog.show();
        }

        @Override
        protected CommandResponse doInBackground(Void... params) {
            try {
                response = WebserviceAssessor.postData(
                        ResourceManager.calculateShippingFee(),
                        estimateOrderCapacity);
            } catch (Exception e) {
                Log.e(TAG, "" + e.fillInStackTrace());
            }
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            if (response != null) {
                if (response.success) {
                    try {
                        String responseString = response.message;
                        JSONObject data = new JSONObject(responseString);

                        // "Data" must be numeric here, for example {"Data": 5.5} gives a fee of
                        // 5.5f; any parse failure is logged and no navigation happens.
                        float shippingFee = (float) data
                                .getDouble("Data");

                        gotToPaymentOptionFragment(shippingFee);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            progressDialog.dismiss();
        }

    }

    /**
     * The fee travels in the new fragment's arguments under "shippingFee". Replacing
     * frame_container and adding to the back stack lets the back button return to this method
     * list, with the slide animations on entry and exit.
     */
    private void gotToPaymentOptionFragment(float shippingFee) {
        Fragment fragment = new PaymentOptionFragment();
        Bundle args = new Bundle();
        args.putFloat("shippingFee", shippingFee);
        fragment.setArguments(args);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in,
                R.anim.slide_out);
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
