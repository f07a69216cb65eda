/*
 * Builds the account menu screen inside the host activity's frame_container. It shows a fixed set
 * of icon entries, whose visibility and labels depend on whether a user is stored in preferences,
 * an optional banner sized to the screen width, and extra entries fetched from a web service and
 * laid out three to a table row. Each entry opens another fragment by replacing frame_container
 * and adding the change to the back stack, so returning here rebuilds the view through
 * onCreateView. onCreate must run first, because it caches the activity and config that
 * onCreateView reads. Two AsyncTasks run beside the view: one sizes and loads the banner, and one
 * downloads the extra menu, which the lifecycle methods cancel in onStop and restart in onStart.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.npi.blureffect.ImageUtils;
import com.zennefen.apps.dev.blynk.cbb.bean.AdditionalMenu;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu fragment whose extra entries arrive asynchronously and are appended to tableLayout after
 * the view has been returned.
 */
public class AllMenuFragment extends Fragment{
    /* Member Variables */
    private static String TAG = AllMenuFragment.class.getCanonicalName();
    /**
     * Cached in onCreate and used by the click listeners and both tasks as their context.
     */
    private Activity activity;
    private View mainView;
    private User user;
    /**
     * Read once in onCreate and not refreshed, so onCreateView reads the same config each time the
     * view is rebuilt from the back stack.
     */
    private AppConfig config;
    private ImageView banner;
    private int dispWidth;
    private int dispHeight;
    /**
     * Screen width in pixels, set in onCreateView before the banner task starts; that task uses it
     * as the banner's target width.
     */
    private int displayWidth;
    private ImageView mBlurredImage;
    private ProgressBar spinner;
    private TextView signOutText;
    private TextView signInClue;

    /**
     * Table that receives the rows built by DownloadAdditionalMenu; it is replaced with the new
     * layout's table on each onCreateView.
     */
    private TableLayout tableLayout = null;

    /**
     * Current menu download; onStart replaces it with a new task once it has been cancelled,
     * because an AsyncTask can be executed only once.
     */
    private DownloadAdditionalMenu task;

    /**
     * Rows of the current table, in order; only the last row is checked for free space when an
     * item is added.
     */
    private ArrayList<TableRow> rows = new ArrayList<TableRow>();
    /**
     * Parsed entries of the last successful download, emptied before each parse.
     */
    private ArrayList<AdditionalMenu> additionalMenues = new ArrayList<>();

    /**
     * Runs before onCreateView, so activity and config are set by the time the view is built;
     * config is dereferenced later without a null check.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        config = Util.getConfigFromPreference(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user is read each time the view is built, as the fragment outlives its view on the
        // back stack. A null user means nobody is signed in, and the layout and labels below
        // branch on that.
        user = Util.getUserFromPreference(activity);
        mainView = inflater.inflate(R.layout.all_menu_fragment, container, false);

        Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        displayWidth = mDisplay.getWidth();

        banner = (ImageView)mainView.findViewById(R.id.banner);

        // The banner stays visible only when this value is neither null nor the text "null" in any
        // letter case; otherwise it is hidden and no download starts.
        String meBanner = config.meBannerImage;
        if(meBanner != null) {
            Log.e(TAG, "me banner");
            if(!meBanner.equalsIgnoreCase("null")) {
                new DownloadImageRatio().execute(meBanner);
            } else {
                banner.setVisibility(View.GONE);
            }
        } else {
            banner.setVisibility(View.GONE);
        }

        //if this activity is on tab menu
        if (activity instanceof TabMenuActivity) {
            // reset default color
            TabMenuActivity sc = (TabMenuActivity) activity;
            ImageView allMenuIcon = (ImageView) activity.findViewById(R.id.user_icon);
            TextView allMenuText = (TextView) activity.findViewById(R.id.user_text);

            sc.changeColor(allMenuIcon, allMenuText);

            /* Show tab menu */
            Util.showTabMenu(getActivity());
        }

        tableLayout = (TableLayout) mainView.findViewById(R.id.menu_table);
        // The rows from the previous view belong to a table that has been discarded, so without
        // this clear new items would be appended to those old rows instead of the new table.
        rows.clear();

        ImageUtils.getScreenWidth(activity);

        ImageView scanProduct = (ImageView)mainView.findViewById(R.id.scan_product_icon);
        scanProduct.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        ImageView latestOffers = (ImageView)mainView.findViewById(R.id.latest_offers_icon);
        latestOffers.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        ImageView feedback = (ImageView)mainView.findViewById(R.id.feedback_icon);
        feedback.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        ImageView logout = (ImageView)mainView.findViewById(R.id.sign_out_icon);
        logout.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        signOutText = (TextView)mainView.findViewById(R.id.sign_out_text);
        // The same logout view serves as sign-in or sign-out; only its icon and label change, and
        // its click handler is the same in both cases.
        if(user != null) {
            logout.setImageResource(R.drawable.logout);
            signOutText.setText("Sign Out");
        } else {
            logout.setImageResource(R.drawable.sign_in);
            signOutText.setText("Sign In");
        }

        ImageView receivedOffer = null;
        ImageView myAccount = null;
        ImageView myWallet = null;

        LinearLayout direction = (LinearLayout)mainView.findViewById(R.id.direction_layout);
        ImageView terms = (ImageView)mainView.findViewById(R.id.terms_icon);

        //if user isn't logged in
        if(user == null) {
            /* Hide menus that need a signed-in user */
            mainView.findViewById(R.id.received_offer_layout).setVisibility(View.GONE);
            mainView.findViewById(R.id.my_account_layout).setVisibility(View.GONE);
            mainView.findViewById(R.id.my_wallet_layout).setVisibility(View.GONE);
            mainView.findViewById(R.id.submit_feedback_layout).setVisibility(View.GONE);
        } else {
            // The listeners for these three entries are attached only in this branch, so when
            // nobody is signed in the hidden entries have no handlers at all.
            receivedOffer = (ImageView)mainView.findViewById(R.id.received_offer_icon);
            receivedOffer.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

            myAccount = (ImageView)mainView.findViewById(R.id.my_account_icon);

            myWallet = (ImageView)mainView.findViewById(R.id.my_wallet);
            myWallet.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

            myWallet.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Fragment fragment = new MobileWalletFragment();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            receivedOffer.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    //check if user is logged in or not
                    if(user != null) {
                        Fragment fragment = new PromotionListFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        showSignInAlertDialog("Please sign in to see your received offers");
                    }
                }
            });

            myAccount.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    //check if user is logged in or not
                    if(user != null) {
                        Fragment fragment = new ScorecardFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        showSignInAlertDialog("Please sign in to see your account details");
                    }
                }
            });
        }

        /* Directions menu is only shown for one specific company */
        String bellCenterId = "bc1a95b5-3bd7-4a22-8b9d-bbdb662b496f";
        // The comparison ignores case; the listener below is attached either way, but it can only
        // be reached while the layout is visible.
        if(config.companyId.equalsIgnoreCase(bellCenterId)) {
            direction.setVisibility(View.VISIBLE);
        } else {
            direction.setVisibility(View.GONE);
        }

        direction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new ListCategoryStoreDirectionFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        terms.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new TermsAndConditionFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        scanProduct.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new ScannerFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        feedback.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new FeedbackFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // In both the "Sign In" and "Sign Out" states, a tap empties the whole "Login User"
        // preferences file (mode 0 is private) and then opens the login fragment.
        logout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //clear login session
                SharedPreferences preferences = activity.getSharedPreferences("Login User", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();

                Fragment fragment = new UserLoginFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        latestOffers.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new ListPromotionFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        /* Set sign in clue view */
        signInClue = (TextView) mainView.findViewById(R.id.sign_in_clue);
        // Reads the user again into a local that shadows the field; the welcome text is set only
        // for a signed-in user, otherwise the layout's own text stays.
        User user = Util.getUserFromPreference(getActivity());
        if(user != null) {
            signInClue.setText("Welcome, " + user.firstName + " " + user.lastName);
        }

        if(getActivity() instanceof TabMenuActivity) {
            TabMenuActivity tabActivity = (TabMenuActivity) getActivity();
            tabActivity.customizedActionBarTitle("My "+config.companyName);
        }

        // Colour and font passes run over the views that exist now; items that the download task
        // adds later are not part of this pass.
        ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);

        //change app's font type
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(activity, mainView.findViewById(R.id.all_menu_layout), fontType);

        spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);

        // A new download runs on every view build; the "" argument is ignored by doInBackground.
        task = new DownloadAdditionalMenu();
        task.execute("");

        return mainView;
    }

    /**
     * Show Sign In dialog
     * @param message text shown in the dialog
     */
    private void showSignInAlertDialog(String message)
    {
        // Built on the cached activity; the negative button only dismisses, the positive one opens
        // login.
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Sign in required");
        ad.setMessage(message);

        ad.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        ad.setPositiveButton(
                R.string.sign_in,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the menu entries, this transaction sets no custom animations, but
                        // it is still added to the back stack so back returns here.
                        Fragment fragment = new UserLoginFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();

                        dialog.cancel();
                    }
                }).show();
    }

    public void onDestroy(){
        super.onDestroy();
        // cancel(true) may interrupt the worker thread; a cancelled task skips onPostExecute and
        // runs onCancelled, which hides the spinner.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A download cancelled in onStop is started again here, as the view is not recreated.
        if (task != null && task.isCancelled()) {
            task = new DownloadAdditionalMenu();
            task.execute("");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finished or already cancelled tasks are left alone; a task cancelled here is recognised
        // in onStart by isCancelled and replaced.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    /**
     * Fetches the company's extra menu items and turns each one into a clickable cell in
     * tableLayout, on the UI thread in onPostExecute.
     */
    private class DownloadAdditionalMenu extends AsyncTask<String, Void, CommandResponse> {
        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work; both onPostExecute and onCancelled
            // hide the spinner again.
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected CommandResponse doInBackground(String... urls) {
            CommandResponse cr = null;
            try{
                // The company id is read again from preferences rather than from the config field;
                // any exception is logged and yields a null response.
                cr = WebserviceAssessor.getData(ResourceManager.customMenuItems(Util.getConfigFromPreference(getActivity()).companyId), null);
            } catch (Exception e) {
                Log.e(TAG, "e434=" + e.getMessage());
            }
            return cr;
        }

        @Override
        public void onPostExecute(CommandResponse cr) {
            // A null or unsuccessful response adds nothing, but the spinner is still hidden below.
            if(cr != null && cr.success) {
                Log.e("", "msgaa="+cr.message);
                String msg = cr.message;
                try {
                    additionalMenues.clear();
                    JSONObject obj = new JSONObject(msg);
                    // The response text must be a JSON object with a "Data" array of objects; a
                    // different shape throws and is caught below.
                    JSONArray arr = obj.getJSONArray("Data");

                    for (int i=0; i<arr.length(); i++) {
                        Log.e("", "start load additional menu");
                        AdditionalMenu menu = new AdditionalMenu();
                        obj = arr.getJSONObject(i);
                        // getString throws when a key is missing, which ends the loop through the
                        // catch; items built before that stay in the table.
                        menu.menuItemCaption = obj.getString("MenuItemCaption");
                        menu.action = obj.getString("Action");
                        menu.url  = obj.getString("URL");
                        menu.iconUrl = obj.getString("IconURL");

                        additionalMenues.add(menu);
                        // Copied into finals per iteration so that each cell's listener opens its
                        // own URL and title.
                        final String strCaption = menu.menuItemCaption;
                        final String strUrl = menu.url;

                        LayoutInflater mInflater = getActivity().getLayoutInflater();

                        //load additional menu
                        final View lLayout = mInflater.inflate(R.layout.table_menu_item, null);
                        TextView tvText = (TextView) lLayout.findViewById(R.id.tv_text);
                        tvText.setText(menu.menuItemCaption);

                        ImageView ivIcon = (ImageView) lLayout.findViewById(R.id.iv_icon);
                        // A new loader is made for each item; R.drawable.empty and 100 are passed
                        // to displayImage as they are.
                        ImageLoader mImageLoader = new ImageLoader(getActivity());
                        mImageLoader.displayImage(ivIcon,menu.iconUrl,R.drawable.empty,100);


                        lLayout.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The web view fragment receives the item's URL and caption
                                // through its "url" and "title" arguments.
                                Fragment fragment = new MyWebViewFragment();
                                Bundle bun = new Bundle();
                                bun.putString("url", strUrl);
                                bun.putString("title", strCaption);

                                fragment.setArguments(bun);

                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.frame_container, fragment);
                                ft.addToBackStack("");
                                ft.commit();

                            }
                        });

                        // A new row is started when there are no rows or the last row already
                        // holds three cells; for 7 items this gives rows of 3, 3 and 1, with items
                        // 4 and 7 each starting a row.
                        boolean isFull = true;
                        if(rows.size() > 0 && rows.get(rows.size()-1).getChildCount() < 3){
                            isFull = false;
                        }
                        if(isFull){
                            TableRow newRow = new TableRow(getActivity());
                            tableLayout.addView(newRow);
                            rows.add(newRow);
                            newRow.addView(lLayout);
                        }else {
                            rows.get(rows.size()-1).addView(lLayout);

                        }
                    }
                }catch (Exception e1){
                    Log.e("", "e475=" + e1.getMessage());
                }
            }

            spinner.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the banner image's dimensions in the background, then sizes the banner to the full
     * display width with a matching height and loads the image.
     */
    private class DownloadImageRatio extends AsyncTask<String, Void, Map<String, Integer>>{
        private String imageUrl;
        private Map<String, Integer> response;

        @Override
        protected Map<String, Integer> doInBackground(String... params) {

            try{
                imageUrl = params[0];
                Log.e(TAG, "IMAGE URL= "+imageUrl);
                // The loader returns a map that onPostExecute reads for the "Image Height" and
                // "Image Width" keys; an exception leaves response null.
                response = Cache.get().getImageLoader(activity).getImageParamsBasedOnImageRatio(imageUrl, banner, displayWidth);
            }catch (Exception e){
                Log.e(TAG, "error376"+e.getMessage());
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map<String, Integer> response){
            if(response != null){

                Integer height = response.get("Image Height");
                Integer width = response.get("Image Width");

                // The height is scaled to keep the image's aspect ratio at display width, e.g. a
                // 600 wide, 300 high image on a 1080 pixel screen gives 300 / 600 × 1080 = 540.
                float scale = ((float) height / (float) width) * displayWidth;

                Log.e(TAG, "SCALE = "+scale);

                // The float is truncated to an int for the height; the width is always the full
                // display width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth, (int)(scale));
                banner.setLayoutParams(params);

                // The image is requested only after the layout size is set, through the same
                // cached loader that measured it.
                Cache.get().getImageLoader(activity).displayImage(banner, imageUrl, R.drawable.empty, 220);
            } else {
                Log.e(TAG, "something wrong");
            }
        }
    }
}
