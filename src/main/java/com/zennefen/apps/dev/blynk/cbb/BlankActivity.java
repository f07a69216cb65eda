/*
 * Startup screen that downloads the app configuration for COMPANY_ID, stores it as JSON in shared
 * preferences, then opens SplashActivity and closes itself. onCreate clears the image loader cache
 * and starts DownloadAppConfig. onStop cancels an unfinished download, onRestart replaces a
 * cancelled task with a new one, and onDestroy cancels whatever remains. When no response arrives,
 * a dialog lets the user close the screen. When the server reports failure, the screen only logs
 * and stays open.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONException;
import org.json.JSONObject;

public class BlankActivity extends FragmentActivity {

    /**
     * Passed to ResourceManager.getAppConfig as the download parameter, and also used by
     * BlynkApplication to build the push channel name.
     */
    public static final String COMPANY_ID = "YOUR_COMPANY_ID";
    private DownloadAppConfig task;
    private ProgressBar spinner;
    private static String TAG = BlankActivity.class.getCanonicalName();
    /**
     * onPostExecute starts SplashActivity only while this is false, but it finishes this activity
     * either way.
     */
    private boolean isDone=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.blank_layout);
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        spinner.getLayoutParams().height = (int) getResources().getDimension(R.dimen.progress_bar_height);
        spinner.getLayoutParams().width = (int) getResources().getDimension(R.dimen.progress_bar_width);
        spinner.invalidate();
        spinner.setVisibility(View.GONE);
        Cache.get().getImageLoader(BlankActivity.this).clearCache();
        task = new DownloadAppConfig();
        // The company id becomes params[0] in doInBackground.
        task.execute(COMPANY_ID);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is cancelled on stop as well as destroy; a task cancelled on stop is started
        // again in onRestart when the screen is shown again.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a pending or running task is cancelled. A finished task keeps isCancelled false, so
        // onRestart does not download again.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (task != null && task.isCancelled()) {
            task = new DownloadAppConfig();
            task.execute(COMPANY_ID);
        }
    }

    /**
     * Fetches the config off the main thread and, on the main thread, parses it, saves it and
     * moves on to the splash screen.
     */
    private class DownloadAppConfig extends AsyncTask<String, Void, CommandResponse> {

        private CommandResponse response;

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);

        }

        @Override
        protected CommandResponse doInBackground(String... params) {

            try {
                // An exception is logged and swallowed, leaving response null, which makes
                // onPostExecute show the connection dialog.
                response = WebserviceAssessor.getData(ResourceManager.getAppConfig(params[0]), null);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()), e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {

            // There are three outcomes: a null response shows the dialog, success false only logs,
            // and success true parses, saves and navigates.
            if (response != null) {
                if (response.success) {

                    try {
                        String json = response.message;
                        JSONObject obj = new JSONObject(json);
                        // A missing "Data" object throws JSONException. The catch only logs it, so
                        // nothing is saved and the screen stays open.
                        JSONObject dataObject = obj.getJSONObject("Data");


                        AppConfig config = new AppConfig();
                        // The opt calls return a default for a missing key: an empty string, false
                        // or 0. For example, a response without "MenuType" stores menuType 0. The
                        // "Id" value is stored in both id and companyId.
                        config.id = dataObject.optString("Id");
                        config.beaconEnabled = dataObject.optBoolean("BeaconEnabled");
                        config.blurBackgroundImage = dataObject.optString("BlurBackgroundImage");
                        config.companyName = dataObject.optString("CompanyName");
                        config.giftCardEnabled = dataObject.optBoolean("GiftCardEnabled");
                        config.companyId = dataObject.optString("Id");
                        config.logoImage = dataObject.optString("LogoImage");
                        config.loyaltyCardEnabled = dataObject.optBoolean("LoyaltyCardEnabled");
                        config.menuType = dataObject.optInt("MenuType");
                        config.myButtonImage = dataObject.optString("MyButtonImage");
                        config.productThumbType = dataObject.optInt("ProductThumbType");
                        config.currencyCode = dataObject.optString("CurrencyCode");
                        // The currency code and symbol read from the response are replaced by
                        // fixed values on the following lines, so the server values never reach
                        // the stored config.
                        config.currencyCode = "BND";
                        config.currencySymbol = dataObject.optString("CurrencySymbol");
                        config.currencySymbol = "B$";
                        config.startBackgroundImage = dataObject.optString("StartBackgroundImage");
                        config.startButtonImage = dataObject.optString("StartButtonImage");
                        config.theme = dataObject.optInt("Theme");

                        config.isCRMOnly = dataObject.optBoolean("IsCRMOnly");
                        config.hideCatThumbnail = dataObject.optBoolean("HideCatThumbnail");
                        config.soldOutLogoImage = dataObject.optString("SoldOutLogoImage");
                        config.stockEnabled = dataObject.optBoolean("StockEnabled");
                        config.hidePrice = dataObject.optBoolean("HidePrice");
                        config.windowTitleLogoImage = dataObject.optString("WindowTitleLogoImage");
                        config.disableCommerce = dataObject.optBoolean("DisableMCommerce");
                        config.outletFinderDisable = dataObject.optBoolean("OutletFinderDisabled");
                        config.templateType = dataObject.optString("TemplateType");
                        config.genericLogoImage = dataObject.optString("GenericLogoImage");
                        config.meBanner = dataObject.optString("Me Banner");
                        config.meBannerImage = dataObject.optString("MeBannerImage");
                        config.loginBanner = dataObject.optString("Login Banner");
                        config.loginBannerImage = dataObject.optString("LoginBannerImage");
                        config.receiptBanner = dataObject.optString("Receipt Banner");
                        config.receiptBannerImage = dataObject.optString("ReceiptBannerImage");
                        config.displayBrandNamesOnly = dataObject.optBoolean("DisplayBrandNamesOnly");
                        // optInt truncates a fractional number before the cast to float; for
                        // example, 12.7 in the JSON is stored as 12.0f.
                        config.startButtonX = (float) dataObject.optInt("StartButtonX");
                        config.startButtonY = (float) dataObject.optInt("StartButtonY");
                        config.myButtonX = (float) dataObject.optInt("MyButtonX");
                        config.myButtonY = (float) dataObject.optInt("MyButtonY");
                        config.buttonTheme = dataObject.optString("ButtonTheme");
                        // An absent ScanQREnabled or AugmentedRealityEnabled key gives false. An
                        // absent GeofencePromoDisabled key gives true.
                        config.scanQREnabled = dataObject.optBoolean("ScanQREnabled", false);
                        config.appFont = dataObject.optString("AppFont");
                        config.outletFinderPinImageURL = dataObject.optString("OutletFinderPinImageURL");
                        config.productThumbnailHeight = dataObject.optInt("ProductThumbnailHeight");
                        config.productImageHeight = dataObject.optInt("ProductImageHeight");
                        config.continueShopping = dataObject.optString("OCContinueShoppingImageURL");
                        config.storeDirectoryEnabled = dataObject.optBoolean("StoreDirectoryEnabled");
                        config.mobileWalletEnabled = dataObject.optBoolean("MobileWalletEnabled");
                        config.forceSignIn = dataObject.optBoolean("ForceSignIn");
                        config.selectDeliveryBannerURL = dataObject.optString("SelectDeliveryBannerURL");
                        config.deliveryMethodFooter = dataObject.optString("DeliveryMethodFooter");
                        config.showShippingSelector = dataObject.optInt("ShowShippingSelector");
                        config.productlayoutStyle = dataObject.optString("Product Layout Style");
                        config.layoutPageStyle = dataObject.optString("LayoutPageStyle");

                        config.scanQRCodeBannerUrl = dataObject.optString("ScanQRCodeBannerURL");
                        config.augmentedRealityEnabled = dataObject.optBoolean("AugmentedRealityEnabled", false);

                        // These seven keys use getString, so they are required: if any is missing,
                        // a JSONException skips the save and the navigation, and the error is only
                        // logged.
                        config.primaryButtonColor = dataObject.getString("PrimaryButtonColor");
                        config.secondaryButtonColor = dataObject.getString("SecondaryButtonColor");
                        config.productPagesBgColor = dataObject.getString("ProductPagesBgColor");
                        config.productImagesBgColor = dataObject.getString("ProductImagesBgColor");
                        config.windowsTitleBgColor = dataObject.getString("WindowsTitleBgColor");
                        config.windowsTitleFgColor = dataObject.getString("WindowsTitleFgColor");
                        config.GeneralAlignment = dataObject.getString("GeneralAlignment");
                        config.UIStyle = dataObject.optString("UIStyle");
                        config.navIconBgColor = dataObject.optString("NavIconBgColor", "");
                        config.signInEnabled = dataObject.optBoolean("SignInEnabled");
                        config.geofencePromoDisabled = dataObject.optBoolean("GeofencePromoDisabled", true);
                        // The preference file name and the "App Config" key must match whatever
                        // code reads the saved config back.
                        SharedPreferences preferences = BlankActivity.this.getSharedPreferences("Blynk preference",
                                BlankActivity.this.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        Gson gson = new Gson();
                        // Gson writes the AppConfig fields into a single JSON string, which is
                        // stored as one preference value.
                        String appConfString = gson.toJson(config, AppConfig.class);

                        editor.putString("App Config", appConfString);

                        // commit writes synchronously, so the config is saved before the next
                        // activity is started.
                        editor.commit();
                        spinner.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(BlankActivity.this, SplashActivity.class);
                        if(!isDone){
                            startActivity(intent);
                        }
                        // finish runs even when startActivity is skipped, so this screen closes in
                        // either case.
                        finish();
                    } catch (JSONException e) {
                        Log.e(TAG, "ALOHAAA== " + e.getMessage());
                    }

                } else {
                    // A server-side failure is only logged. The spinner is hidden below and the
                    // screen stays open without a retry.
                    Log.e(TAG, "something wrong e217");
                }
            } else {
                // A null response means the request threw or returned nothing; the dialog's only
                // button closes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(BlankActivity.this);
                builder.setTitle("Unable to load app");
                builder.setMessage("Please check your internet connection and try again");
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
            // This runs after every branch, including after finish and after the dialog is shown,
            // so the spinner always ends hidden.
            spinner.setVisibility(View.INVISIBLE);

        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets this callback instead of onPostExecute, so the spinner is
            // hidden here.
            spinner.setVisibility(View.INVISIBLE);
        }
    }


}
