/*
 * Shows a shopping cart saved in shared preferences as a list with one row for each distinct
 * product attributes string. Each row is a two-page swipeable pager. Page one shows the image,
 * brand, name, chosen attributes, unit price times quantity and line subtotal. Page two shows the
 * quantity with add, subtract and delete controls. A product's quantity is the number of cart
 * entries whose attributes match, so adding a unit appends another copy of the product to the
 * saved list. Each control rereads the cart from preferences, edits it, writes it back as JSON
 * under a key suffixed with the company id, then refreshes the price views and the activity's
 * order total. Deleting instead sets a new adapter on the list, built from the saved cart.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.SmartViewPager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Rows come from the deduplicated helpers list, but the fragments and click handlers reread the
 * saved cart for quantities and totals rather than using the list given to the constructor.
 */
public class ShoppingCartCompactAdapter extends BaseAdapter {
    private final String TAG = ShoppingCartCompactAdapter.class.getCanonicalName();
    /**
     * Prefix of the keys in a product's mapAttributes; page one looks up attrID0, attrID1 and so
     * on, stopping below the map's size.
     */
    private static final String ATTR = "attrID";
    private Context mContext;
    /**
     * One attributes string per product given to the constructor, in input order, with duplicates
     * kept.
     */
    private List<String> products;
    /**
     * One product per distinct attributes string, sorted by that string; it backs getCount,
     * getItem and getItemId, so it fixes the number of rows.
     */
    private List<Product> helpers;
    private AppConfig config;
    /**
     * Suffix of the preference key "List shopping cart_", so each company has its own saved cart.
     */
    private String compId;
   
    
    /**
     * The context is later cast to FragmentActivity and Activity, so it must be a
     * FragmentActivity. A null product list gives empty lists and zero rows.
     */
    public ShoppingCartCompactAdapter(final Context context,
            final List<Product> products, int actualScreen) {
        
        Log.e("TAG", "ADAPTER CONSTRUCTOR");
        this.mContext = context;
        this.products = getListProductAttributes(products);
        this.helpers = getHelperProductList(products);
        this.config = Util.getConfigFromPreference(mContext);
        this.compId = config.companyId;
    }

    /**
     * Used to count quantities: Collections.frequency over the result counts entries with a given
     * attributes string, e.g. [A, B, A] gives 2 for A. A null list returns an empty list.
     */
    private List<String> getListProductAttributes(final List<Product> products) {
        final List<String> pNames = new ArrayList<String>();
        if (products != null) {            
            for (final Product prod : products) {
                pNames.add(prod.attributes);
            }
        }
        return pNames;
    }

    /**
     * The TreeSet's comparator looks only at attributes, so products with equal strings count as
     * one and the first one added is kept. For example, cart entries [B, A, B] become rows [A, B].
     * The comparison is case-sensitive, and a null attributes value throws from compareTo.
     */
    private List<Product> getHelperProductList(final List<Product> products) {
        final List<Product> helper = new ArrayList<Product>();
        if (products != null) {
            SortedSet<Product> prodSet = new TreeSet<Product>(
                    new Comparator<Product>() {
                        @Override
                        public int compare(Product lhs, Product rhs) {
                            return lhs.attributes
                                    .compareTo(rhs.attributes);
                        }
                    });
            for (Iterator<Product> iterator = products.iterator(); iterator
                    .hasNext();) {
                prodSet.add(iterator.next());
            }
            helper.addAll(prodSet);
        }
        return helper;
    }

    public int getCount() {
        return helpers.size();
    }

    public Object getItem(int position) {
        return helpers.get(position);
    }

    /**
     * indexOf finds the first element equal to the row's product; for distinct rows this is the
     * position itself.
     */
    public long getItemId(int position) {
        return helpers.indexOf(helpers.get(position));
    }

    /**
     * Every call builds a new row and a new pager, with two new fragments registered through the
     * activity's support fragment manager. The context must therefore be a FragmentActivity.
     */
    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        Log.e(TAG, "IN GET VIEW");
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Product product = (Product) getItem(position);
        // Release the pages of a recycled row before it is dropped
        if (convertView != null && convertView.getTag() instanceof ViewPager) {
            ((ViewPager) convertView.getTag()).setAdapter(null);
        }

        // A fresh row is always inflated so each pager gets its own fragments
        convertView = inflater.inflate(
                R.layout.shopping_cart_view_pager_adapter, null);

        final SmartViewPager pager = (SmartViewPager) convertView
                .findViewById(R.id.shopping_cart_pager);
        // Each branch below sets the pager height to 180dp, whatever the number of saved
        // attributes.
        int height = 0;
        Map<String, SelectedProductAttributes> attributes = Util.getProductAttributeFromPreference(mContext, product.name);
        if (attributes != null) {
            if (attributes.size() >= 5) {
                height = (int) Util.convertDpToPixels(180, mContext);
            } else {
                height = (int) Util.convertDpToPixels(180, mContext);
            }
        } else {
            height = (int) Util.convertDpToPixels(180, mContext);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, height);
        pager.setLayoutParams(layoutParams);        
        // FragmentStatePagerAdapter adds its fragments to the container by the container's id, so
        // each row's pager needs its own id to receive its own pages. Adding one keeps row 0 from
        // getting id 0.
        pager.setId(position + 1);
        
        List<Fragment> fragments = getFragments(product, pager);
        FragmentActivity activity = (FragmentActivity) mContext;
        CartSlidePagerAdapter adapter = new CartSlidePagerAdapter(activity.getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);        
        // Storing the pager as the tag lets a later call find it and detach its adapter when this
        // row comes back as convertView.
        convertView.setTag(pager);
        
        return convertView;
    }
    
    /**
     * The order matters: index 0 is the details page and index 1 the controls page. getPageWidth
     * and the click handlers' current-item-minus-one lookup both rely on it.
     */
    private List<Fragment> getFragments(Product productCart, ViewPager pager) {
        List<Fragment> fragments = new ArrayList<Fragment>();
        Log.e(TAG, "INSIDE GET FRAGMENT");
        Fragment pageOneFragment = getInstancePageOne(productCart);
        Fragment pageTwoFragment = getInstancePageTwo(productCart, pager);
        fragments.add(pageOneFragment);
        fragments.add(pageTwoFragment);
        return fragments;
    }
    
    /**
     * The product travels as Gson JSON in the fragment arguments under "choosenProduct", so each
     * page decodes its own copy in onCreateView rather than sharing the row's object.
     */
    public PageOneFragment getInstancePageOne(Product productCart){
        PageOneFragment fragment = new PageOneFragment();
        Bundle bundle = new Bundle(1);
        Gson gson = new Gson();
        Type productType = new TypeToken<Product>(){}.getType();
        String chosenProduct = gson.toJson(productCart, productType);
        bundle.putString("choosenProduct", chosenProduct);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * Gets the same JSON argument as page one, plus the row's pager, which the click handlers use
     * to find page one's view and update its price lines.
     */
    public PageTwoFragment getInstancePageTwo(Product productCart, ViewPager pager){
        PageTwoFragment fragment = new PageTwoFragment(pager);
        Bundle bundle = new Bundle(2);
        Gson gson = new Gson();
        Type productType = new TypeToken<Product>(){}.getType();
        String chosenProduct = gson.toJson(productCart, productType);
        bundle.putString("choosenProduct", chosenProduct);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @SuppressLint("ValidFragment")        
    private class PageOneFragment extends Fragment{    
        
        /**
         * Reads price and quantity when the page is created; after that, only the click handlers
         * on page two change these text views.
         */
        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            String choosenProduct = getArguments().getString("choosenProduct");
            Gson gson = new Gson();
            Type type = new TypeToken<Product>() {
            }.getType();
            Product product = gson.fromJson(choosenProduct, type);
            
            final ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.shopping_cart_compact_page_one, container, false);
            ImageView image = (ImageView) rootView
                    .findViewById(R.id.product_image);
            String url = product.primaryImageUrl;
            // With no image URL the placeholder drawable is set directly; otherwise the image
            // loader is given the placeholder along with the URL.
            int imgResId = R.drawable.empty;
            if (url != null) {
                Cache.get().getImageLoader(mContext)
                        .displayImage(image, url, imgResId, 250);
            } else {
                image.setImageResource(imgResId);
            }

            TextView pType = (TextView) rootView
                    .findViewById(R.id.product_type);
            String productType = product.brand;
            pType.setText(productType);

            TextView name = (TextView) rootView
                    .findViewById(R.id.product_name);
            String productName = product.name;
            name.setText(productName);

            LinearLayout attrContainer = (LinearLayout) rootView
                    .findViewById(R.id.attribute_container);
            Map<String, SelectedProductAttributes> attributes = product.mapAttributes;

            // Walks the keys attrID0 to attrID(n-1), where n is the map's size; a key outside that
            // run is never shown. For example, {attrID0: Size=m, attrID1: Color=Select One} shows
            // only "SIZE:M", because a value of "Select One" is skipped.
            if (attributes != null && !attributes.isEmpty()) {
                for (int i = 0; i < attributes.size(); i++) {
                    String key = ATTR + i;
                    SelectedProductAttributes attr = attributes.get(key);
                    if (attr != null && !attr.attributeValue.equalsIgnoreCase("Select One")) {
                        TextView textAttr = new TextView(mContext);
                        // An attribute named "Select" (any case) shows just its value in upper
                        // case; every other attribute shows NAME:VALUE in upper case.
                        if(attr.attributeName.equalsIgnoreCase("Select")){
                            textAttr.setText(attr.attributeValue.toUpperCase());                                
                            textAttr.setTextSize(15);
                            textAttr.setTextColor(mContext.getResources().getColor(R.color.white_theme));
                            attrContainer.addView(textAttr);
                        }else{
                            textAttr.setText(attr.attributeName.toUpperCase() + ":" + attr.attributeValue.toUpperCase());
                            textAttr.setTextSize(15);
                            textAttr.setTextColor(mContext.getResources().getColor(R.color.white_theme));
                            attrContainer.addView(textAttr);
                        }
                    }
                }
            }
            
            // Locale.US with exactly two fraction digits formats 12.5 as "12.50" and 1234.5 as
            // "1,234.50", whatever the device locale.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            String priceFormat;
            double priceQuantityTotal;
            final int quantityTotal;
            priceFormat = nf.format(product.price);
            // Quantity is counted against the cart as currently saved in preferences.
            quantityTotal = Collections.frequency(getListProductAttributes(
                    Util.getCartListFromPreference(mContext, compId)), product.attributes);
            
            TextView priceProduct = (TextView) rootView.findViewById(R.id.price_product);
            // Shows the currency symbol, unit price, " x " and the quantity; with price 12.5 and
            // three matching cart entries the text after the symbol is "12.50 x 3".
            String price = config.currencySymbol + priceFormat + " x " + quantityTotal;
            priceProduct.setText(price);

            TextView subtotal = (TextView) rootView.findViewById(R.id.subtotal);
            // Continuing the example, 12.5 × 3 = 37.5 shows as "37.50" after the symbol and a
            // space.
            priceQuantityTotal = product.price * quantityTotal;
            String pq = nf.format(priceQuantityTotal);
            String totalPrice = config.currencySymbol + " " + pq;
            subtotal.setText(totalPrice);
            
            String fontType = Util.getFontType(config.appFont);
            Util.applyFont(mContext, rootView.findViewById(R.id.product_container_page_one), fontType);
            return rootView;
        }
    }
    
    @SuppressLint("ValidFragment")
    private class PageTwoFragment extends Fragment{        
        /**
         * The row's pager, given at construction; the handlers read its adapter and current item
         * to reach page one's view.
         */
        ViewPager pager;
        Activity activity;
        
        public PageTwoFragment(ViewPager pager){
            this.pager = pager;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            Log.e(TAG, "ALOHAAAAAAA COMPACT ONE");
            // Cast at view creation so the handlers can find total_value in the activity's layout.
            activity = (Activity) mContext;
            String choosenProduct = getArguments().getString("choosenProduct");
            Gson gson = new Gson();
            Type type = new TypeToken<Product>() {
            }.getType();
            final Product product = gson.fromJson(choosenProduct, type);
            
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.shopping_cart_page_two, container, false);
            // The count shown matches cart entries case-insensitively, while page one counts exact
            // string matches with Collections.frequency.
            final List<Product> currentProduct = getCurrentSelectedProducts(product);
            final TextView total = (TextView) rootView
                    .findViewById(R.id.total_product);
            if (!currentProduct.isEmpty()) {
                total.setText("" + currentProduct.size());
            } else {
                total.setText("0");
            }

            RelativeLayout add = (RelativeLayout) rootView.findViewById(R.id.add);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {                    
                    List<Product> selectedProducts = getCurrentSelectedProducts(product);
                    // The new count is taken from the saved cart before the save below, so one is
                    // added to it by hand.
                    int addQuantity = selectedProducts.size() + 1;
                    total.setText(addQuantity + "");

                    List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
                    // This appends the product to cartProducts in place and saves it, so pNames,
                    // built next from the same list, already includes the new entry.
                    addListProductsInPreference(cartProducts, product);
                    List<String> pNames = getListProductAttributes(cartProducts);
                    int quantity = Collections.frequency(pNames,
                            product.attributes);
                    
                    CartSlidePagerAdapter adapter = (CartSlidePagerAdapter) pager.getAdapter();
                    // While the controls page (index 1) is current, minus one selects page one,
                    // whose price and subtotal views are updated below.
                    Fragment fragment = adapter.getItem(pager.getCurrentItem()-1);
                    View activeView = fragment.getView();
                    
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    nf.setMinimumFractionDigits(2);
                    nf.setMaximumFractionDigits(2);                    
                    String priceFormat = nf.format(product.price);
                    TextView priceProduct = (TextView) activeView.findViewById(R.id.price_product);
                    String price = config.currencySymbol + priceFormat + " x " + quantity;
                    priceProduct.setText(price);
                    
                    double priceQuantity = product.price * quantity;
                    String totalPriceQuantity = nf.format(priceQuantity);
                    String totalPrice = config.currencySymbol + " " + totalPriceQuantity;
                    TextView priceQuantityView = (TextView) activeView.findViewById(R.id.subtotal);
                    priceQuantityView.setText(totalPrice);
                    
                    // total_value is in the activity's layout, not in this row, so it is looked up
                    // through the activity.
                    TextView subtotal = (TextView) activity.findViewById(R.id.total_value);
                    
                    List<Product> updateCartProducts = Util.getCartListFromPreference(mContext, compId);
                    double numTotal = 0;
                    for(Product prod : updateCartProducts){
                        numTotal += prod.price;
                    }
                    // Adds seven percent to the sum of all saved prices; entries priced 10 and 20
                    // give 30 + 2.1 = 32.1, shown as "32.10".
                    numTotal = numTotal + (numTotal * 7)/100;
                    String formatTotalOrder = nf.format(numTotal);
                    subtotal.setText(config.currencySymbol + " " + formatTotalOrder);                    
                }
            });
            
            RelativeLayout less = (RelativeLayout) rootView.findViewById(R.id.less);
            less.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Product> selectedProducts = getCurrentSelectedProducts(product);
                    
                    int lessQuantity = 0;
                    // The shown count never goes below zero, even when no cart entry matches.
                    if(selectedProducts.size() != 0){
                         lessQuantity = selectedProducts.size() - 1;
                    }
                    total.setText(lessQuantity + "");
                    List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
                    // Removes only the first case-insensitive match, editing cartProducts in
                    // place, so pNames is built from the list after the removal. With no match the
                    // cart is saved unchanged.
                    removeListProductsInPreference(cartProducts, product);
                    List<String> pNames = getListProductAttributes(cartProducts);
                    int quantity = Collections.frequency(pNames,
                            product.attributes);
                    
                    CartSlidePagerAdapter adapter = (CartSlidePagerAdapter) pager.getAdapter();
                    Fragment fragment = adapter.getItem(pager.getCurrentItem()-1);
                    View activeView = fragment.getView();
                    
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    nf.setMinimumFractionDigits(2);
                    nf.setMaximumFractionDigits(2);
                    String priceFormat = nf.format(product.price);
                    TextView priceProduct = (TextView) activeView.findViewById(R.id.price_product);
                    String price = config.currencySymbol + priceFormat + " x " + quantity;
                    priceProduct.setText(price);
                    
                    double priceQuantity = product.price * quantity;
                    String totalPriceQuantity = nf.format(priceQuantity);
                    String totalPrice = config.currencySymbol + " " + totalPriceQuantity;
                    TextView priceQuantityView = (TextView) activeView.findViewById(R.id.subtotal);
                    priceQuantityView.setText(totalPrice);
                    
                    TextView subtotal = (TextView) activity.findViewById(R.id.total_value);
                    
                    List<Product> updateCartProducts = Util.getCartListFromPreference(mContext, compId);
                    double numTotal = 0;
                    for(Product prod : updateCartProducts){
                        numTotal += prod.price;
                    }
                    numTotal = numTotal + (numTotal * 7)/100;
                    String formatTotalOrder = nf.format(numTotal);
                    subtotal.setText(config.currencySymbol + " " + formatTotalOrder);  
                }
            });

            RelativeLayout delete = (RelativeLayout) rootView
                    .findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every entry matching this product, then rebuilds the whole list, so
                    // the row disappears without recycling old pagers.
                    List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
                    deleteProductsInPreferences(cartProducts, product);

                    List<Product> afterDeleteProducts = Util.getCartListFromPreference(mContext, compId);
                    // If the reread cart is null it is replaced with an empty list, so the loop
                    // and the new adapter below get a list to work with.
                    if(afterDeleteProducts != null){
                        Log.e("ALOHA..", "AFTER DELETE = " + afterDeleteProducts.size());
                    }else{
                        afterDeleteProducts = new ArrayList<Product>();
                    }
                    
                    Activity activity = (Activity) mContext;
                    ListView shoppingList = (ListView) activity.findViewById(R.id.list_shopping_cart);
                    // Masking with 15 keeps the screen-size bits of screenLayout, the bits covered
                    // by Configuration.SCREENLAYOUT_SIZE_MASK.
                    int actualScreen = (activity.getResources().getConfiguration().screenLayout) & 15;
                    ShoppingCartCompactAdapter adapter = new ShoppingCartCompactAdapter(activity,
                            afterDeleteProducts, actualScreen);
                    shoppingList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    
                    
                    TextView subtotal = (TextView) activity.findViewById(R.id.total_value);                    
                    double numTotal = 0;
                    // The total here has no quantity lookup: each saved entry adds its price once,
                    // then seven percent is added as in the other handlers.
                    for(Product prod : afterDeleteProducts){
                        numTotal += prod.price;
                    }
                    numTotal = numTotal + (numTotal * 7)/100;
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    nf.setMinimumFractionDigits(2);
                    nf.setMaximumFractionDigits(2);
                    String formatTotalOrder = nf.format(numTotal);
                    subtotal.setText(config.currencySymbol + " " + formatTotalOrder);
                }
            });
            return rootView;
        }
    }
    
    /**
     * Reads the saved cart and returns every entry whose attributes equal the product's, ignoring
     * case; its size is the quantity shown on page two.
     */
    private List<Product> getCurrentSelectedProducts(final Product product) {
        List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
        final List<Product> selectedProducts = new ArrayList<Product>();
        if (!selectedProducts.isEmpty()) {
            selectedProducts.clear();
        }
        for (Product productInList : cartProducts) {
            if (productInList.attributes
                    .equalsIgnoreCase(product.attributes)) {
                selectedProducts.add(productInList);
            }
        }
        return selectedProducts;
    }
    
    /**
     * Appends productCart to the caller's list and writes the whole list as JSON to the "Blynk
     * preference" file. commit writes before returning, so the caller's list and the saved cart
     * match afterwards.
     */
    private void addListProductsInPreference(
            final List<Product> cartProducts, final Product productCart) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "Blynk preference",
                Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Product>>() {
        }.getType();
        Gson gson = new Gson();
        cartProducts.add(productCart);
        String productListString = gson.toJson(cartProducts, type);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("List shopping cart_" + compId, productListString);
        editor.commit();
    }

    private void removeListProductsInPreference(
            final List<Product> cartProducts, final Product productCart) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "Blynk preference",
                Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Product>>() {
        }.getType();
        Gson gson = new Gson();
        // The loop breaks right after removing, because continuing to iterate a list changed
        // inside a for-each loop would throw ConcurrentModificationException.
        for (Product prod : cartProducts) {
            if (prod.attributes
                    .equalsIgnoreCase(productCart.attributes)) {
                cartProducts.remove(prod);
                break;
            }
        }
        String productListString = gson.toJson(cartProducts, type);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("List shopping cart_" + compId, productListString);
        editor.commit();
    }

    /**
     * Removes every matching entry, not just one: the loop walks the original list and removes
     * from a copy, so the list being iterated is never changed. An empty cart writes an empty
     * list.
     */
    private void deleteProductsInPreferences(
            final List<Product> cartProducts, final Product productCart) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "Blynk preference",
                Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Product>>() {
        }.getType();
        Gson gson = new Gson();
        List<Product> deletedList = new ArrayList<Product>();
        deletedList.addAll(cartProducts);
        if (!cartProducts.isEmpty()) {
            for (Product prod : cartProducts) {
                if (prod.attributes
                        .equalsIgnoreCase(productCart.attributes)) {
                    deletedList.remove(prod);
                }
            }
        }
        String productListString = gson.toJson(deletedList, type);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("List shopping cart_" + compId, productListString);
        editor.commit();
    }
    
    /**
     * Holds a fixed list of two fragments built by getFragments; getItem returns those same
     * instances, which the click handlers rely on to reach page one's view.
     */
    private class CartSlidePagerAdapter extends FragmentStatePagerAdapter{           
        
        private List<Fragment> fragments;
        
        public CartSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            Log.e("ALOHAA", "CART SLIDE PAGER ADAPTER CONTRUCTOR");
            this.fragments = fragments;
        }
        
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        
        @Override
        public int getCount() {
            return fragments.size();
        }
        
        @Override
        public float getPageWidth(int position) {                
            // Page one takes the full pager width and the controls page 80 percent of it.
            return (position == 1) ? 0.8f : 1f;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed whenever the data set
            // changes, so the pages are rebuilt instead of reused.
            return POSITION_NONE;
        }
    }
}
