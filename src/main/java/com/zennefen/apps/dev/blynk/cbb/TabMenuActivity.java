/*
 * Hosts a four-tab bottom bar that swaps fragments into one frame container, and a custom action
 * bar that holds a title or logo, a scan icon and a product search box. onCreate loads the app
 * config from preferences and applies its theme and font. It then picks the sign-in or home tile
 * fragment as the first screen and wires the tab listeners. The three customizedActionBar methods
 * each inflate a fresh action bar view and rebind the shared view fields, so later listeners and
 * onBackPressed act on whichever bar was inflated last. Submitting a search runs SearchProduct off
 * the UI thread; the parsed products then appear as a list over the dimmed frame, or a "No
 * Products Found" message appears instead. onBackPressed first closes an open search overlay;
 * otherwise it finishes the activity from the home tile or pops the fragment back stack.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.adapter.SearchProductAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMenuActivity extends FragmentActivity {
    /**
     * Log tag used by every Log.e call in this class.
     */
    private static String TAG = TabMenuActivity.class.getCanonicalName();

    private RelativeLayout searchBox;
    private ImageView companyLogo;
    private TextView titleText, cancelText;
    private ImageView scanIcon, searchIcon;
    private EditText searchText;
    private ActionBar actionBar;
    private LayoutInflater inflator;
    /**
     * The four tab icons in the order product, find us, user, cart; changeColor tints the selected
     * one and grays the rest.
     */
    private List<ImageView> tabMenus;
    /**
     * choosenTheme is the theme code from the config and drives changeColor; actualScreen holds
     * only the masked screen size bucket.
     */
    private int choosenTheme, actualScreen;
    private Menu menu;
    /**
     * Two alternative sections of the tab_action_menu layout: customizedActionBarTitleAndBack
     * shows fragmentAction, and the other two action bar methods show activityAction.
     */
    private RelativeLayout fragmentAction, activityAction;
    private FrameLayout frameContainer, searchContainer;
    private String companyId;
    private ListView listView;
    private TextView errorText;
    /**
     * Set in onCreate and never cleared in this class, so it refers to the most recently created
     * instance of this activity.
     */
    public static TabMenuActivity mInstance;
    private List<TextView> labelMenus;
    private Button clearButton;
    private LinearLayout menuTable;
    /**
     * Shared search result list: SearchProduct clears it before each query and fills it
     * afterwards, and the same list object is handed to the adapter.
     */
    private List<Product> products;
    /**
     * Created once in onCreate; shown when a search starts and dismissed when it finishes.
     */
    private BlynkProgressDialog progressDialog;
    /**
     * Read once in onCreate; the theme, font, company id and logo URL all come from here.
     */
    private AppConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before the first fragment transaction is committed, so getInstance already
        // returns this activity when that fragment runs.
        mInstance = this;
        config = Util.getConfigFromPreference(this);
        choosenTheme = config.theme;
        // Called before setContentView so the layout inflated next is built under the chosen
        // theme.
        Util.setDynamicTheme(choosenTheme, this);
        Flag.Theme theme = Flag.Theme.getTheme(choosenTheme);
        setContentView(R.layout.tab_menu_activity);

        menuTable = (LinearLayout) findViewById(R.id.menu_table);
        products = new ArrayList<>();


        // Only the BLACK theme swaps the tab bar background for a shaded drawable; other themes
        // keep the layout's own background.
        if (theme.equals(Flag.Theme.BLACK)) {
            menuTable.setBackground(getResources().getDrawable(R.drawable.black_bg_shading));
        }
        // actionBar and inflator must be set before customizedActionBar runs, because that method
        // inflates with inflator and installs its view on actionBar.
        actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Binds searchIcon, cancelText, searchBox and companyLogo, which onBackPressed needs. Its
        // listeners also use frameContainer and searchContainer, which are assigned further down;
        // this works because the listeners only fire after onCreate has returned.
        customizedActionBar();

        Fragment fragment;

        // Both possible first screens are tagged "MOBILE HOME TILE"; onBackPressed finishes the
        // activity whenever the fragment under that tag is visible, so back from the sign-in page
        // also exits.
        if (config.forceSignIn) {
            fragment = new UserLoginFragment();
        } else {
            fragment = new MobileHomeTileFragment2FillByOrder();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, fragment, "MOBILE HOME TILE");
        // The first screen goes on the back stack like every later fragment switch in this class.
        ft.addToBackStack(null);
        ft.commit();

        // Keeps only the size bucket (small, normal, large, xlarge). generateSearchResult builds
        // the same adapter for every bucket.
        actualScreen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The cancel listener is empty, so cancelling the dialog does not stop a SearchProduct
        // that is already running.
        progressDialog = BlynkProgressDialog.getDialog(this, "title", "message", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        frameContainer = (FrameLayout) findViewById(R.id.frame_container);
        searchContainer = (FrameLayout) findViewById(R.id.search_result_container);
        // The search overlay starts hidden; only generateSearchResult and generateErrorResult make
        // it visible.
        searchContainer.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.list_layout);
        errorText = (TextView) findViewById(R.id.error);
        companyId = config.companyId;
        tabMenus = new ArrayList<>();

        ImageView productIcon = (ImageView) findViewById(R.id.product_icon);
        // All four tab icons start gray; a tab is only tinted once changeColor is called for it.
        productIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        ImageView findUsIcon = (ImageView) findViewById(R.id.find_us_icon);
        findUsIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
        userIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        ImageView shoppingCart = (ImageView) findViewById(R.id.shopping_cart_image);
        shoppingCart.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        // Collected so changeColor can gray every icon except the selected one; matching is by
        // view id, not by list position.
        tabMenus.add(productIcon);
        tabMenus.add(findUsIcon);
        tabMenus.add(userIcon);
        tabMenus.add(shoppingCart);

        labelMenus = new ArrayList<>();

        final TextView productText = (TextView) findViewById(R.id.product_text);

        final TextView findUsText = (TextView) findViewById(R.id.find_text);

        final TextView userText = (TextView) findViewById(R.id.user_text);

        final TextView cartText = (TextView) findViewById(R.id.cart_text);

        labelMenus.add(productText);
        labelMenus.add(findUsText);
        labelMenus.add(userText);
        labelMenus.add(cartText);

        // Each tab listener follows the same steps. It restores the frame alpha that a search may
        // have dropped to 0.5, tints its own icon and label, replaces the frame content and hides
        // the overlay. Last, it disables its own icon, so tapping the active tab again does
        // nothing until another tab is chosen.
        productIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameContainer.setAlpha(1.0f);
                changeColor(productIcon, productText);

                // A new home tile is created on every tap and reuses the "MOBILE HOME TILE" tag,
                // so onBackPressed treats it as the exit point. Unlike the other tabs, this one
                // hides the overlay with GONE.
                Fragment fragment = new MobileHomeTileFragment2FillByOrder();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.frame_container, fragment, "MOBILE HOME TILE");
                ft.addToBackStack(null);
                ft.commit();

                searchContainer.setVisibility(View.GONE);

                productIcon.setEnabled(false);
                findUsIcon.setEnabled(true);
                userIcon.setEnabled(true);
                shoppingCart.setEnabled(true);

            }
        });

        // The outlet finder is added without a tag, so back from this tab pops the stack instead
        // of finishing.
        findUsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameContainer.setAlpha(1.0f);
                changeColor(findUsIcon, findUsText);

                Fragment fragment = new OutletFinderFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack(null);
                ft.commit();

                searchContainer.setVisibility(View.INVISIBLE);

                productIcon.setEnabled(true);
                findUsIcon.setEnabled(false);
                userIcon.setEnabled(true);
                shoppingCart.setEnabled(true);

            }
        });

        // Opens the menu fragment; apart from the fragment and which icon is disabled, this is the
        // same sequence as the find us tab.
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameContainer.setAlpha(1.0f);
                changeColor(userIcon, userText);

                Fragment fragment = new AllMenuFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack(null);
                ft.commit();

                searchContainer.setVisibility(View.INVISIBLE);

                productIcon.setEnabled(true);
                findUsIcon.setEnabled(true);
                userIcon.setEnabled(false);
                shoppingCart.setEnabled(true);


            }
        });

        // Badge for the cart count. It reads a JSON product list from "Blynk preference" under
        // "List shopping cart_" plus companyId. For example, companyId "42" gives the key "List
        // shopping cart_42", and a stored list of two products shows "2". A missing key or an
        // empty list hides the badge. It is only read here in onCreate.
        final TextView tv = (TextView) findViewById(R.id.shopping_cart_notification);
        SharedPreferences sharedPrefs = getSharedPreferences("Blynk preference", MODE_PRIVATE);
        Gson gson = new Gson();
        Type type = new TypeToken<List<Product>>() {
        }.getType();

        String productsValue = sharedPrefs.getString("List shopping cart" + "_" + companyId, null);
        if (productsValue != null) {
            List<Product> products = gson.fromJson(productsValue, type);
            if (products.size() == 0) {
                tv.setVisibility(View.INVISIBLE);
            } else {
                tv.setText(products.size() + "");
            }
        } else {
            tv.setVisibility(View.INVISIBLE);
        }


        // Opens the shopping cart; the same sequence as the other tabs, with the cart icon
        // disabled.
        shoppingCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameContainer.setAlpha(1.0f);
                changeColor(shoppingCart, cartText);

                Fragment fragment = new VerticalShoppingCartFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack(null);
                ft.commit();

                searchContainer.setVisibility(View.INVISIBLE);

                productIcon.setEnabled(true);
                findUsIcon.setEnabled(true);
                userIcon.setEnabled(true);
                shoppingCart.setEnabled(false);

            }
        });

        // Runs after every view above has been found, so the font reaches the whole drawer_layout
        // tree.
        String fontPath = Util.getFontType(config.appFont);
        Util.applyFont(this, findViewById(R.id.drawer_layout), fontPath);

    }

    /**
     * Returns null until some instance has run onCreate; otherwise returns the last instance
     * created, even after it has finished.
     */
    public static TabMenuActivity getInstance() {

        return mInstance;

    }


    /**
     * Walks both lists once. The entry whose id matches the argument gets the theme color and
     * every other entry gets gray. DEFAULT and BLUE map to blue_theme and BLACK maps to red_theme.
     * For example, changeColor(findUsIcon, findUsText) under RED turns the find us icon and label
     * red and the other three gray.
     */
    public void changeColor(ImageView imageToChange, TextView textToChange) {
        Flag.Theme theme = Flag.Theme.getTheme(choosenTheme);
        for (ImageView img : tabMenus) {
            // Matching by id means any view with the same id counts as the selected one, not only
            // this exact instance.
            if (img.getId() == imageToChange.getId()) {
                switch (theme) {
                    case DEFAULT:
                        imageToChange.setColorFilter(getResources().getColor(R.color.blue_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case WHITE:
                        imageToChange.setColorFilter(getResources().getColor(R.color.white_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case BLUE:
                        imageToChange.setColorFilter(getResources().getColor(R.color.blue_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case RED:
                        imageToChange.setColorFilter(getResources().getColor(R.color.red_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case GREEN:
                        imageToChange.setColorFilter(getResources().getColor(R.color.green_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case PINK:
                        imageToChange.setColorFilter(getResources().getColor(R.color.pink_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case BLACK:
                        imageToChange.setColorFilter(getResources().getColor(R.color.red_theme), PorterDuff.Mode.SRC_ATOP);
                        break;
                }
            } else {
                img.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Labels use the same theme-to-color mapping as the icons, applied through setTextColor.
        for (TextView text : labelMenus) {
            if (text.getId() == textToChange.getId()) {
                switch (theme) {
                    case DEFAULT:
                        text.setTextColor(getResources().getColor(R.color.blue_theme));
                        break;
                    case WHITE:
                        text.setTextColor(getResources().getColor(R.color.white_theme));
                        break;
                    case BLUE:
                        text.setTextColor(getResources().getColor(R.color.blue_theme));
                        break;
                    case RED:
                        text.setTextColor(getResources().getColor(R.color.red_theme));
                        break;
                    case GREEN:
                        text.setTextColor(getResources().getColor(R.color.green_theme));
                        break;
                    case PINK:
                        text.setTextColor(getResources().getColor(R.color.pink_theme));
                        break;
                    case BLACK:
                        text.setTextColor(getResources().getColor(R.color.red_theme));
                        break;
                }
            } else {
                text.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Used when a search returns nothing or fails. The list behind the message is already empty,
     * because SearchProduct.onPreExecute removed the adapter before the request.
     */
    private void generateErrorResult() {

        // The content drops to half opacity while the overlay sits nearly opaque above it; tab
        // taps, cancel, an item click and back all restore the frame to 1.0.
        frameContainer.setAlpha(0.5f);
        searchContainer.setAlpha(0.95f);
        searchContainer.setVisibility(View.VISIBLE);
        errorText.setText("No Products Found");
        errorText.setVisibility(View.VISIBLE);
    }

    private void generateSearchResult(List<Product> products) {
        SearchProductAdapter adapter = null;

        // Every screen size uses the same search result layout.
        switch (actualScreen) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            default:
                // The adapter wraps the shared products list itself, which the next search clears
                // only after onPreExecute has detached this adapter.
                adapter = new SearchProductAdapter(this, products, R.layout.search_result_adapter);
                break;
        }

        searchContainer.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);

        // A tapped result is serialized to JSON with Gson and passed as the "choosenProduct"
        // argument of a new ProductDetailFragment under the tag "PRODUCT_DETAIL_FRAGMENT". The
        // overlay is then hidden and the frame restored to full opacity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on SearchProductAdapter returning Product items from getItem.
                Product product = (Product) parent.getItemAtPosition(position);
                Fragment fragment = new ProductDetailFragment();
                Gson gson = new Gson();
                String choosenProduct = gson.toJson(product);
                Bundle bundle = new Bundle();
                bundle.putString("choosenProduct", choosenProduct);
                fragment.setArguments(bundle);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.frame_container, fragment, "PRODUCT_DETAIL_FRAGMENT");
                ft.addToBackStack(null);
                ft.commit();

                frameContainer.setAlpha(1.0f);
                searchContainer.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Returns the live list field rather than a copy, so changes made by callers affect what
     * changeColor iterates.
     */
    public List<ImageView> getTabMenus() {
        return tabMenus;
    }

    /**
     * Returns the live label list, in the same order as getTabMenus.
     */
    public List<TextView> getLabelMenus() {
        return labelMenus;

    }

    @Override
    public void onBackPressed() {
        // The home tile (or the sign-in page) and either product detail page are looked up by tag.
        final Fragment myFragment = getSupportFragmentManager().findFragmentByTag("MOBILE HOME TILE");
        // Only a fragment tagged exactly "Product Detail" matches here; the detail opened from
        // search results carries "PRODUCT_DETAIL_FRAGMENT" and goes through the plain pop below.
        Fragment detail = getSupportFragmentManager().findFragmentByTag("Product Detail");


        // With the overlay open, back only closes the search: it restores the title or logo, hides
        // the search box and overlay, and leaves the fragment stack untouched.
        if (searchContainer.getVisibility() == View.VISIBLE) {
            // A non-empty logo URL shows the logo at size 70 and hides the title; a null or empty
            // URL shows the title view with empty text and hides the logo.
            String url = config.windowTitleLogoImage;
            // This local lookup goes through the activity window and hides the titleText field for
            // the rest of this block.
            TextView titleText = (TextView) findViewById(R.id.title_text);
            searchIcon.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.GONE);
            searchBox.setVisibility(View.GONE);
            if (url != null) {
                if (!url.isEmpty()) {
                    Log.e(TAG, "URL NOT EMPTY");
                    Cache.get().getImageLoader(this).displayImage(companyLogo, url, R.drawable.empty, 70);
                    companyLogo.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.GONE);
                } else {
                    Log.e(TAG, "TItle visible logo gone");
                    titleText.setText("");
                    titleText.setVisibility(View.VISIBLE);
                    companyLogo.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "TItle visible logo gone");
                titleText.setText("");
                titleText.setVisibility(View.VISIBLE);
                companyLogo.setVisibility(View.GONE);
            }


            frameContainer.setAlpha(1.0f);
            searchContainer.setVisibility(View.GONE);

            // Under the WHITE theme, the action bar background is reset to plain white when the
            // search closes.
            Flag.Theme theme = Flag.Theme.getTheme(config.theme);
            if (theme == Flag.Theme.WHITE) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
            }
        } else {

            Log.e(TAG, "MY FREAGMENT = " + myFragment);
            // When the home tile (or sign-in page) is the visible fragment, back clears the "Login
            // User" preferences and the image cache and then finishes the activity instead of
            // popping.
            if (myFragment.isVisible()) {
                SharedPreferences preferences = getSharedPreferences("Login User", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                // commit writes synchronously, so the cleared login data is stored before finish
                // runs.
                editor.commit();
                Cache.get().getImageLoader(this).clearCache();
                finish();
            } else {
                if (detail != null) {

                    // If the detail page has its share panel open, back only hides the panel and
                    // its dim view; a second back then pops the detail page.
                    if (detail.isVisible()) {
                        View view = detail.getView();
                        // Assumes the detail fragment's view contains share_container and
                        // dim_view.
                        LinearLayout shareContainer = (LinearLayout) view.findViewById(R.id.share_container);
                        View dimView = view.findViewById(R.id.dim_view);

                        if (shareContainer.getVisibility() == View.VISIBLE) {

                            shareContainer.setVisibility(View.GONE);
                            dimView.setVisibility(View.GONE);
                        } else {

                            // Every transaction in this class is added to the back stack, so each
                            // pop reverses one screen change. The tab tint and enabled states set
                            // by the tab listeners are not updated by a pop.
                            getSupportFragmentManager().popBackStack();
                        }
                    } else {

                        // Detail fragment exists but is not showing, so back behaves as an
                        // ordinary pop.
                        getSupportFragmentManager().popBackStack();
                    }

                } else {

                    // No "Product Detail" fragment is registered, so back simply reverses the last
                    // transaction.
                    getSupportFragmentManager().popBackStack();
                }
            }
        }

    }

    /**
     * Inflates a fresh action bar view on every call and rebinds all shared view fields to it, so
     * views and listeners from any earlier bar are dropped. This variant shows the scan and search
     * controls and the "Products" title.
     */
    public void customizedActionBar() {
        Flag.Theme theme = Flag.Theme.getTheme(config.theme);
        View view = inflator.inflate(R.layout.tab_action_menu, null);
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(this, view, fontType);
        fragmentAction = (RelativeLayout) view.findViewById(R.id.fragment_action);
        activityAction = (RelativeLayout) view.findViewById(R.id.activity_action);
        fragmentAction.setVisibility(View.GONE);
        activityAction.setVisibility(View.VISIBLE);
        scanIcon = (ImageView) view.findViewById(R.id.scan_icon);
        searchIcon = (ImageView) view.findViewById(R.id.search_icon);

        titleText = (TextView) view.findViewById(R.id.title_text);

        companyLogo = (ImageView) view.findViewById(R.id.company_logo);
        cancelText = (TextView) view.findViewById(R.id.cancel_text);
        searchText = (EditText) view.findViewById(R.id.search_text);
        searchBox = (RelativeLayout) view.findViewById(R.id.search_box);

        clearButton = (Button) view.findViewById(R.id.clear_text);


        String url = config.windowTitleLogoImage;

        // When the logo URL is non-empty the logo loads at size 50. The title is then made visible
        // in every case, so with a logo URL both the logo and the "Products" title end up shown.
        if (url != null) {
            if (!url.isEmpty()) {
                Cache.get().getImageLoader(this).displayImage(companyLogo, url, R.drawable.empty, 50);
                companyLogo.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
            }
        }

        titleText.setVisibility(View.VISIBLE);
        titleText.setText("Products");

        // WHITE and DEFAULT get blue icons, cancel text and title; every other theme gets white
        // icons and cancel text and keeps the layout's title color.
        if (theme == Flag.Theme.WHITE || theme == Flag.Theme.DEFAULT) {
            searchIcon.getDrawable().setColorFilter(getResources().getColor(R.color.blue_theme), PorterDuff.Mode.SRC_ATOP);
            scanIcon.getDrawable().setColorFilter(getResources().getColor(R.color.blue_theme), PorterDuff.Mode.SRC_ATOP);
            cancelText.setTextColor(getResources().getColor(R.color.blue_theme));
            titleText.setTextColor(getResources().getColor(R.color.blue_theme));

        } else {
            searchIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white_theme), PorterDuff.Mode.SRC_ATOP);
            scanIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white_theme), PorterDuff.Mode.SRC_ATOP);
            cancelText.setTextColor(getResources().getColor(R.color.white_theme));

        }

        // Scanning replaces the frame content and hides the overlay but leaves the search box
        // state as it was.
        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ScannerFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack(null);
                ft.commit();

                searchContainer.setVisibility(View.GONE);
            }
        });

        // Swaps the normal bar for the search box; the query is only sent when the keyboard's
        // search action fires.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBox.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.VISIBLE);
                scanIcon.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                companyLogo.setVisibility(View.GONE);


            }
        });

        // Only IME_ACTION_SEARCH starts a search and returns true to consume the event; any other
        // action returns false so default handling continues. A new SearchProduct is created for
        // each submit, since one AsyncTask instance can execute only once.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchText.getText().toString();
                    Log.e(TAG, "QUERY= " + query);
                    new SearchProduct().execute(query, companyId);
                } else {
                    return false;
                }
                return true;
            }
        });


        // Restores scan, search and title and hides the logo even when a logo URL is configured.
        // The typed query is kept in searchText.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.GONE);
                searchBox.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                companyLogo.setVisibility(View.GONE);

                frameContainer.setAlpha(1.0f);
                searchContainer.setVisibility(View.GONE);
            }
        });

        // Only empties the field; any results already shown stay on screen.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });


        // Runs after the per-theme colors above, so where ColorChanger touches the same views its
        // colors are the ones that remain.
        ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view, config);
        ColorChanger.changeWindowsTitleForegroundColor((ViewGroup) view, config);

        ColorChanger.changeActionBarIconFilter(searchIcon.getDrawable(), config);
        // The cross2 drawable is tinted to match the action bar icons and then used as the clear
        // button's background.
        Drawable draw = getResources().getDrawable(R.drawable.cross2);
        ColorChanger.changeActionBarIconFilter(draw, config);
        clearButton.setBackground(draw);


        // setCustomView replaces whatever custom view an earlier call installed.
        actionBar.setCustomView(view);
        actionBar.show();
    }

    /**
     * Title-only variant: it rebinds the same fields but attaches no listeners, so the search,
     * cancel and clear controls on this bar do nothing, and a search cannot be opened until
     * customizedActionBar runs again.
     */
    public void customizedActionBarTitle(String strTitle) {
        Flag.Theme theme = Flag.Theme.getTheme(config.theme);
        View view = inflator.inflate(R.layout.tab_action_menu, null);
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(this, view, fontType);
        fragmentAction = (RelativeLayout) view.findViewById(R.id.fragment_action);
        activityAction = (RelativeLayout) view.findViewById(R.id.activity_action);
        fragmentAction.setVisibility(View.GONE);
        activityAction.setVisibility(View.VISIBLE);
        scanIcon = (ImageView) view.findViewById(R.id.scan_icon);
        searchIcon = (ImageView) view.findViewById(R.id.search_icon);

        titleText = (TextView) view.findViewById(R.id.title_text);

        companyLogo = (ImageView) view.findViewById(R.id.company_logo);
        cancelText = (TextView) view.findViewById(R.id.cancel_text);
        searchText = (EditText) view.findViewById(R.id.search_text);
        searchBox = (RelativeLayout) view.findViewById(R.id.search_box);

        clearButton = (Button) view.findViewById(R.id.clear_text);


        // INVISIBLE rather than GONE keeps the icons' space in the layout while hiding them.
        scanIcon.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.INVISIBLE);

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(strTitle);

        if (theme == Flag.Theme.WHITE || theme == Flag.Theme.DEFAULT) {
            titleText.setTextColor(getResources().getColor(R.color.blue_theme));

        }

        ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view, config);
        ColorChanger.changeWindowsTitleForegroundColor((ViewGroup) view, config);

        actionBar.setCustomView(view);
        actionBar.show();
    }

    /**
     * Shows the fragmentAction section with a back control that pops the fragment back stack, and
     * a title beside it; scan and search are hidden as in the title-only variant.
     */
    public void customizedActionBarTitleAndBack(String strTitle,String strBack) {
        Flag.Theme theme = Flag.Theme.getTheme(config.theme);
        View view = inflator.inflate(R.layout.tab_action_menu, null);
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(this, view, fontType);
        fragmentAction = (RelativeLayout) view.findViewById(R.id.fragment_action);
        activityAction = (RelativeLayout) view.findViewById(R.id.activity_action);
        fragmentAction.setVisibility(View.VISIBLE);
        activityAction.setVisibility(View.GONE);
        scanIcon = (ImageView) view.findViewById(R.id.scan_icon);
        searchIcon = (ImageView) view.findViewById(R.id.search_icon);

        // Here titleText is bound to the view with id title inside the fragment section, not
        // title_text.
        titleText = (TextView) view.findViewById(R.id.title);

        companyLogo = (ImageView) view.findViewById(R.id.company_logo);
        cancelText = (TextView) view.findViewById(R.id.cancel_text);
        searchText = (EditText) view.findViewById(R.id.search_text);
        searchBox = (RelativeLayout) view.findViewById(R.id.search_box);

        clearButton = (Button) view.findViewById(R.id.clear_text);

        TextView backText = (TextView)view.findViewById(R.id.back_text);

        View backLayout = view.findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack();
            }
        });


        scanIcon.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.INVISIBLE);

        // Shorten or drop the back label when it would not fit beside the title
        int backLen = strBack.length();
        int titleLen = strTitle.length();
        int total = backLen+titleLen;
        // For example, back "Categories" (10) plus title "Summer Collection" (17) gives 27, which
        // falls in 25 to 32, so the label becomes "Back". A total above 32 blanks it, and anything
        // under 25 keeps the caller's text.
        if (total>32){
            strBack = "";
        }else if (total>=25){
            strBack = "Back";
        }

        backText.setText(strBack);
        titleText.setText(strTitle);
        titleText.setVisibility(View.VISIBLE);


        if (theme == Flag.Theme.WHITE || theme == Flag.Theme.DEFAULT) {
            titleText.setTextColor(getResources().getColor(R.color.blue_theme));

        }

        ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view, config);
        ColorChanger.changeWindowsTitleForegroundColor((ViewGroup) view, config);


        actionBar.setCustomView(view);
        actionBar.show();
    }

    /**
     * Takes the query as params[0] and the company id as params[1]. onPreExecute and onPostExecute
     * run on the UI thread and touch the activity's views and products list directly, while
     * doInBackground makes the network call.
     */
    private class SearchProduct extends AsyncTask<String, Void, CommandResponse> {

        private CommandResponse response;
        private String companyId, query;

        @Override
        protected void onPreExecute() {

            // The adapter is detached before the shared list is cleared, so the list view never
            // holds the list while it is being emptied.
            listView.setAdapter(null);
            products.clear();
            progressDialog.show();
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            // Any exception, such as a failed request or a null query, is only logged; response
            // stays null and onPostExecute shows the "No Products Found" overlay.
            try {
                query = params[0];
                // The query is trimmed here and encoded by ResourceManager.searchProducts.
                query = query.trim();
                companyId = params[1];
                Log.e(TAG, "company id = " + companyId);
                response = WebserviceAssessor.getData(ResourceManager.searchProducts(companyId, query), null);

            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            // Returns the field, which is null unless getData completed.
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            // Three outcomes: a null response or an unsuccessful one both show the error overlay,
            // and only a successful one is parsed.
            if (response != null) {
                if (response.success) {
                    try {
                        String json = response.message;
                        Log.e(TAG, json);
                        // Expects an object of the form {"Data":{"Products":[...]}}. Every listed
                        // key is required; a missing key or a wrong type throws JSONException,
                        // which ends the loop with the products parsed so far left in the list and
                        // no result or error shown.
                        JSONArray productArray = new JSONObject(json).getJSONObject("Data").getJSONArray("Products");
                        for (int i = 0; i < productArray.length(); i++) {
                            Product prod = new Product();
                            JSONObject jObject = productArray.getJSONObject(i);
                            prod.allowDelivery = jObject.getBoolean("AllowDelivery");
                            prod.allowPickup = jObject.getBoolean("AllowPickup");
                            prod.attributeSetId = jObject.getString("AttributeSetId");
                            prod.brand = jObject.getString("Brand");
                            prod.description = jObject.getString("Description");
                            prod.id = jObject.getString("Id");
                            prod.isActive = jObject.getBoolean("IsActive");
                            prod.isSearchable = jObject.getBoolean("IsSearchable");
                            prod.name = jObject.getString("Name");
                            // The price is read as a double and narrowed to float, so a value such
                            // as 19.99 is stored as the nearest float.
                            prod.price = (float) jObject.getDouble("Price");
                            prod.priceSetId = jObject.getString("PriceSetId");
                            prod.primaryImageUrl = jObject.getString("PrimaryImageUrl");
                            prod.shippingSetId = jObject.getString("ShippingSetId");
                            prod.sku = jObject.getString("Sku");
                            prod.tags = jObject.getString("Tags");
                            products.add(prod);
                        }

                        // A successful reply with an empty Products array also ends in the "No
                        // Products Found" overlay.
                        if (!products.isEmpty()) {
                            errorText.setVisibility(View.INVISIBLE);
                            generateSearchResult(products);
                        } else {
                            generateErrorResult();
                        }
                    } catch (JSONException je) {
                        // A parse failure is only logged; the overlay is left as it was.
                        Log.e(TAG, je.getMessage());
                    }
                } else {//failed
                    generateErrorResult();
                }
            } else {
                generateErrorResult();
            }
            // Runs on every path through onPostExecute, including a caught JSONException.
            progressDialog.dismiss();
        }

    }

    /**
     * Hides the bar until one of the customizedActionBar methods runs again, since each of them
     * ends by calling show.
     */
    public void customizedActionBarHide() {
        actionBar.hide();
    }
}
