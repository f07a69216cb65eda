/*
 * Shows each distinct product name in a saved shopping cart as one list row holding a horizontal
 * two-page ViewPager: page one shows image, price, quantity and line total, and page two has add,
 * less and delete controls. The cart is a Gson JSON list of Product stored in the "Blynk
 * preference" SharedPreferences under "List shopping cart_" plus the company id. Every control
 * handler reads that list back, changes it and commits it. It then reloads the list to refresh
 * page one of the same row, the activity's subtotal view and, inside TabMenuActivity, the cart
 * badge. Each fragment gets its product as JSON in its arguments, and page two finds page one
 * through the pager adapter at the current item minus one, so the page order is fixed.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.TabMenuActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Rows come from the distinct-name list, while quantities and totals are always recomputed from
 * the saved cart rather than from the list given to the constructor.
 */
public class ShoppingCartAdapterViewPager extends BaseAdapter {
    /**
     * Must be a FragmentActivity: getView casts it to one for the fragment manager, and the
     * fragments cast it to Activity to find the subtotal, list and badge views.
     */
    private Context mContext;

    private final String TAG = ShoppingCartAdapterViewPager.class
            .getCanonicalName();

    /**
     * One name per cart entry, duplicates included, so Collections.frequency on it gives a
     * quantity; PageOneFragment replaces it with names from the saved cart.
     */
    private List<String> productNames;

    /**
     * Backs getCount, getItem and getItemId: one product per distinct name, sorted by name.
     */
    private List<Product> helpers;

    private AppConfig config;

    /**
     * Suffix of the SharedPreferences key for the cart, so each company id has its own saved cart.
     */
    private String compId;

    public ShoppingCartAdapterViewPager(Context context, List<Product> products, int actualScreen) {
        this.mContext = context;
        this.productNames = getListProductNames(products);
        this.helpers = getHelperProductList(products);
        // Read once here; the currency symbol and company id stay fixed for the adapter's
        // lifetime.
        this.config = Util.getConfigFromPreference(mContext);
        this.compId = config.companyId;
    }

    private List<String> getListProductNames(List<Product> products) {
        List<String> pNames = new ArrayList<String>();
        if (products != null) {
            for (Product prod: products) {
                pNames.add(prod.name);
            }
        }

        return pNames;
    }

    private List<Product> getHelperProductList(List<Product> products) {
        List<Product> helper = new ArrayList<Product>();
        if (products != null) {
            // One entry per distinct product name, sorted by name
            SortedSet<Product> prodSet = new TreeSet<Product>(
                    new Comparator<Product>() {
                        @Override
                        public int compare(Product lhs, Product rhs) {
                            return lhs.name.compareTo(rhs.name);
                        }
                    });
            // TreeSet.add ignores an element that compares equal to one already held, so the first
            // product seen for each name is kept. The comparison is case-sensitive: ["Tea",
            // "Cake", "tea", "Tea"] gives rows [Cake, Tea, tea].
            for (Product p : products) {
                prodSet.add(p);
            }
            helper.addAll(prodSet);
        }
        return helper;
    }

    @Override
    public int getCount() {
        return helpers.size();
    }

    @Override
    public Object getItem(int position) {
        return helpers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // List.indexOf returns the first index holding an element equal to this item, which is the
        // position itself unless an earlier element is equal to it.
        return helpers.indexOf(helpers.get(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Product product = (Product) this.getItem(position);
        // Recycled rows keep the ViewPager in their tag, so only newly inflated rows call
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.shopping_cart_view_pager_adapter, null);
            convertView.setTag(convertView.findViewById(R.id.shopping_cart_pager));
        }
        ViewPager pager = (ViewPager) convertView.getTag();
        if (pager != null) {
            // Each row's pager gets its own id
            pager.setId(position + 1);
            // New fragments and a new adapter are built on every bind, including for recycled
            // rows, all on the activity's support fragment manager.
            List<Fragment> fragments = getFragments(product, pager);
            FragmentActivity activity = (FragmentActivity) this.mContext;
            CartSlidePagerAdapter adapter = new CartSlidePagerAdapter(activity
                    .getSupportFragmentManager(), fragments);
            pager.setAdapter(adapter);
        }

        // Asking the parents not to intercept lets a horizontal swipe reach the pager instead of
        // being taken by the list; returning false leaves the event to the pager's own handling.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return convertView;
    }

    /**
     * Page one must stay at index 0 and page two at index 1, because page two's handlers look up
     * page one at the pager's current item minus one.
     */
    private List<Fragment> getFragments(Product productCart, ViewPager pager) {
        List<Fragment> fragments = new ArrayList<Fragment>();

        Fragment pageOneFragment = this.getInstancePageOne(productCart);
        Fragment pageTwoFragment = this.getInstancePageTwo(productCart, pager);

        fragments.add(pageOneFragment);
        fragments.add(pageTwoFragment);
        return fragments;
    }

    /**
     * Inner class reading the enclosing adapter's context, config and cart. It rebuilds the
     * product from its "choosenProduct" JSON argument when its view is created.
     */
    @SuppressLint("ValidFragment")
    private class PageOneFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Set by getInstancePageOne; the product travels as JSON, so it is a copy of the row's
            // product.
            final String choosenProduct = getArguments().getString("choosenProduct");
            Gson gson = new Gson();
            Type type = new TypeToken<Product>() {
            }.getType();
            Product product = gson.fromJson(choosenProduct, type);
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.shopping_cart_vertical_page_one, container, false);

            ImageView image = (ImageView) rootView.findViewById(R.id.product_image);

            String url = product.primaryImageUrl;
            int imgResId = R.drawable.empty;
            // With no image URL the empty drawable is shown; otherwise the cache's loader gets the
            // same drawable as its fallback.
            if (url != null) {
                Cache.get().getImageLoader(mContext).displayImage(image, url, imgResId);
            } else {
                image.setImageResource(imgResId);
            }

            TextView name = (TextView) rootView.findViewById(R.id.product_name);
            String productName = product.name;
            name.setText(productName);

            TextView price = (TextView) rootView.findViewById(R.id.product_price);
            // Two decimals in the default locale, e.g. price 3.5 is shown as "3.50".
            String priceFormat = String.format("%.2f", product.price);
            String priceProduct = config.currencySymbol + " " + priceFormat;
            price.setText("Price : " + priceProduct);

            TextView quantity = (TextView) rootView.findViewById(R.id.product_quantity);
            // The quantity is counted, case-sensitive, from the names in the cart as currently
            // saved.
            productNames = getListProductNames(Util.getCartListFromPreference(mContext, compId));
            // Because the match is exact, a cart holding "Tea" and "tea" shows Qty 1 for the "Tea"
            // row, while page two's count, which ignores case, shows 2.
            int quantityTotal = Collections.frequency(productNames, product.name);
            quantity.setText("Qty : " + quantityTotal);

            TextView priceQuantity = (TextView) rootView.findViewById(R.id.price_quantity);
            double priceQuantityTotal = product.price * quantityTotal;
            // At most two decimals with no trailing zeros, e.g. 2.5 × 3 = 7.5 gives "7.5", 4.0 × 2
            // gives "8" and 3.456 gives "3.46".
            DecimalFormat df = new DecimalFormat("##.##");
            String pq = df.format(priceQuantityTotal);
            String totalPrice = config.currencySymbol + " " + pq;
            priceQuantity.setText(totalPrice);

            return rootView;
        }

    }

    /**
     * Control page for one product. The pager comes in through the constructor rather than the
     * arguments, so handlers can reach page one of the same row.
     */
    @SuppressLint("ValidFragment")
    private class PageTwoFragment extends Fragment {
        Activity activity;
        /**
         * The row's pager; its adapter and current item lead the handlers to page one's view.
         */
        ViewPager pager;

        public PageTwoFragment(ViewPager viewPager) {
            this.pager = viewPager;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (Activity) mContext;
            final String choosenProduct = getArguments().getString("choosenProduct");
            Gson gson = new Gson();
            Type type = new TypeToken<Product>() {
            }.getType();
            final Product product = gson.fromJson(choosenProduct, type);

            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.shopping_cart_page_two, container, false);

            // Counts cart entries whose names match while ignoring case, so this can be larger
            // than page one's case-sensitive quantity.
            final List<Product> currentProduct = getCurrentSelectedProducts(product);
            final TextView total = (TextView) rootView.findViewById(R.id.total_product);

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
                    // The label is set from the count before the save, plus one, ahead of writing
                    // the cart.
                    int addQuantity = selectedProducts.size() + 1;
                    total.setText(addQuantity + "");
                    List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
                    // Appends the product to cartProducts in place before saving, so the names
                    // taken next already include the new entry.
                    addListProductsInPreference(cartProducts, product);
                    List<String> pNames = getListProductNames(cartProducts);
                    final int quantity = Collections.frequency(pNames, product.name);
                    CartSlidePagerAdapter adapter = (CartSlidePagerAdapter) pager.getAdapter();
                    // Relies on page two being the current item (index 1), so index 0 is page one;
                    // its views are edited directly instead of recreating the fragment.
                    Fragment fragment = adapter.getItem(pager.getCurrentItem() - 1);
                    View activeView = fragment.getView();
                    TextView quantityView = (TextView) activeView.findViewById(R.id.product_quantity);
                    quantityView.setText("Quantity : " + quantity);
                    // Concatenated as a plain double, not formatted like page one: price 2.5 at
                    // quantity 3 gives "7.5".
                    double priceQuantity = product.price * quantity;
                    String totalPrice = config.currencySymbol + " " + priceQuantity;
                    TextView priceQuantityView = (TextView) activeView.findViewById(R.id.price_quantity);
                    priceQuantityView.setText("Price : " + totalPrice);
                    TextView subtotal = (TextView) activity.findViewById(R.id.subtotal);
                    // Subtotal is re-read from the saved cart and sums one price per entry, since
                    // each unit is stored as its own list entry.
                    List<Product> updateCartProducts = Util.getCartListFromPreference(mContext, compId);
                    int items = updateCartProducts.size();
                    double numTotal = 0.0;
                    for (Product prod : updateCartProducts) {
                        numTotal += prod.price;
                    }
                    subtotal.setText(config.currencySymbol + " " + numTotal);
                    // The badge lives only in TabMenuActivity; its count comes from parsing the
                    // saved JSON string again.
                    if (mContext instanceof TabMenuActivity) {
                        SharedPreferences preferences = activity.getSharedPreferences("Blynk preference", Context.MODE_PRIVATE);
                        final TextView tv = (TextView) activity.findViewById(R.id.shopping_cart_notification);
                        Gson gson = new Gson();
                        String productsValue = preferences.getString("List shopping cart_" + compId, null);
                        Type type = new TypeToken<List<Product>>() {
                        }.getType();
                        Log.e(TAG, "PRODUCTS VALUE = " + productsValue);
                        // A missing key or an empty saved string hides the badge; otherwise the
                        // badge shows the number of saved entries.
                        if (productsValue != null) {
                            if (!productsValue.isEmpty()) {
                                List<Product> products = gson.fromJson(productsValue, type);
                                tv.setText("" + products.size());
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            tv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            RelativeLayout less = (RelativeLayout) rootView.findViewById(R.id.less);
            less.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int lessQuantity;
                    List<Product> selectedProducts = getCurrentSelectedProducts(product);
                    // Floors the shown count at 0, so pressing less on an empty count still
                    // displays "0".
                    if (selectedProducts.size() != 0) {
                        lessQuantity = selectedProducts.size() - 1;
                    } else {
                        lessQuantity = 0;
                    }
                    total.setText(lessQuantity + "");
                    List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
                    // Removes one matching entry from cartProducts in place and saves it, so the
                    // names taken next reflect the removal.
                    removeListProductsInPreference(cartProducts, product);
                    List<String> pNames = getListProductNames(cartProducts);
                    final int quantity = Collections.frequency(pNames, product.name);

                    CartSlidePagerAdapter adapter = (CartSlidePagerAdapter) pager.getAdapter();
                    // Same lookup as add: page one is at the current item minus one.
                    Fragment fragment = adapter.getItem(pager.getCurrentItem() - 1);
                    View activeView = fragment.getView();
                    TextView quantityView = (TextView) activeView.findViewById(R.id.product_quantity);
                    quantityView.setText("Quantity : " + quantity);
                    double priceQuantity = product.price * quantity;
                    String totalPrice = config.currencySymbol + " " + priceQuantity;
                    TextView priceQuantityView = (TextView) activeView.findViewById(R.id.price_quantity);
                    priceQuantityView.setText("Price : " + totalPrice);
                    TextView subtotal = (TextView) activity.findViewById(R.id.subtotal);
                    List<Product> updateCartProducts = Util.getCartListFromPreference(mContext, compId);
                    int items = updateCartProducts.size();
                    double numTotal = 0.0;
                    for (Product prod : updateCartProducts) {
                        numTotal += prod.price;
                    }
                    String currency = config.currencySymbol;
                    subtotal.setText(currency + " " + numTotal);
                    if (mContext instanceof TabMenuActivity) {
                        SharedPreferences preferences = activity.getSharedPreferences("Blynk preference", Context.MODE_PRIVATE);
                        final TextView tv = (TextView) activity.findViewById(R.id.shopping_cart_notification);
                        Gson gson = new Gson();
                        String productsValue = preferences.getString("List shopping cart_" + compId, null);
                        Type type = new TypeToken<List<Product>>() {
                        }.getType();
                        Log.e(TAG, "PRODUCTS VALUE = " + productsValue);
                        if (productsValue != null) {
                            if (!productsValue.isEmpty()) {
                                List<Product> products = gson.fromJson(productsValue, type);
                                tv.setText("" + products.size());
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            tv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            RelativeLayout delete = (RelativeLayout) rootView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
                    // Removes every entry whose name matches while ignoring case, then saves the
                    // cart.
                    deleteProductsInPreferences(cartProducts, product);
                    List<Product> afterDeleteProducts = Util.getCartListFromPreference(mContext, compId);
                    // A null cart read is treated as an empty cart for the steps below.
                    if (afterDeleteProducts != null) {
                        Log.e("ALOHA..", "AFTER DELETE = " + afterDeleteProducts.size());
                    } else {
                        afterDeleteProducts = new ArrayList<Product>();
                    }
                    Activity activity = (Activity) mContext;
                    ListView shoppingList = (ListView) activity.findViewById(R.id.list_shopping_cart);
                    // Keeps only the screen-size bits of the layout configuration to pass to the
                    // new adapter.
                    int actualScreen = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    // After a delete, the whole list gets a new adapter built from the saved cart,
                    // so the deleted product's row disappears.
                    ShoppingCartAdapterViewPager adapter = new ShoppingCartAdapterViewPager(activity, afterDeleteProducts, actualScreen);
                    shoppingList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    TextView subtotal = (TextView) activity.findViewById(R.id.subtotal);
                    int items = afterDeleteProducts.size();
                    double numTotal = 0.0;
                    for (Product prod : afterDeleteProducts) {
                        numTotal += prod.price;
                    }
                    String currency = config.currencySymbol;
                    subtotal.setText(currency + " " + numTotal);
                    if (mContext instanceof TabMenuActivity) {
                        TextView notification = (TextView) activity.findViewById(R.id.shopping_cart_notification);
                        // A zero count hides the badge; a nonzero count only updates its text.
                        if (items != 0) {
                            notification.setText("" + items);
                        } else {
                            notification.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            return rootView;
        }
    }

    /**
     * Serves a fixed list of page fragments in list order.
     */
    private class CartSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        public CartSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Page two (position 1) takes 80% of the pager width; page one takes the full width.
            return position == 1 ? 0.80f : 1f;
        }

    }

    /**
     * Stores the product as Gson JSON under "choosenProduct", the key PageOneFragment reads back.
     */
    public PageOneFragment getInstancePageOne(Product productCart) {
        PageOneFragment fragment = new PageOneFragment();
        Bundle bundle = new Bundle(1);
        Gson gson = new Gson();
        Type productType = new TypeToken<Product>() {
        }.getType();
        String chosenProduct = gson.toJson(productCart, productType);
        bundle.putString("choosenProduct", chosenProduct);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same JSON argument as page one, plus the row's pager passed to the constructor.
     */
    public PageTwoFragment getInstancePageTwo(Product productCart, ViewPager pager) {
        PageTwoFragment fragment = new PageTwoFragment(pager);
        Bundle bundle = new Bundle(2);
        Gson gson = new Gson();
        Type productType = new TypeToken<Product>() {
        }.getType();
        String chosenProduct = gson.toJson(productCart, productType);
        bundle.putString("choosenProduct", chosenProduct);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the saved cart and returns its entries whose names match ignoring case: a cart of
     * "Tea", "tea" and "Cake" gives two entries for "Tea".
     */
    private List<Product> getCurrentSelectedProducts(Product product) {
        List<Product> cartProducts = Util.getCartListFromPreference(mContext, compId);
        List<Product> selectedProducts = new ArrayList<Product>();
        if (!selectedProducts.isEmpty()) {
            selectedProducts.clear();
        }

        for (Product productInList : cartProducts) {
            if (productInList.name.equalsIgnoreCase(product.name)) {
                selectedProducts.add(productInList);
            }
        }

        return selectedProducts;
    }

    /**
     * Serializes the whole list, after the append, over the saved cart; commit writes
     * synchronously before the handler reads the cart back.
     */
    private void addListProductsInPreference(List<Product> cartProducts, Product productCart) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "Blynk preference", Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Product>>() {
        }.getType();
        Gson gson = new Gson();
        // Changes the caller's list, which the add handler depends on when counting names.
        cartProducts.add(productCart);
        String productListString = gson.toJson(cartProducts, type);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("List shopping cart_" + compId, productListString);
        editor.commit();
    }

    private void removeListProductsInPreference(List<Product> cartProducts, Product productCart) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "Blynk preference", Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Product>>(){}.getType();
        Gson gson = new Gson();
        // Removes only the first entry matching ignoring case. The break ends the loop right after
        // the removal, so the iterator is never advanced over the changed list; with no match the
        // cart is saved unchanged.
        for (Product prod : cartProducts) {
            if (prod.name.equalsIgnoreCase(productCart.name)) {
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
     * Writes a copy of the cart without any entries whose names match the product's name ignoring
     * case.
     */
    private void deleteProductsInPreferences(List<Product> cartProducts, Product productCart) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "Blynk preference", Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Product>>() {
        }.getType();
        Gson gson = new Gson();
        // Iterating the original while removing from a copy avoids changing the list being looped
        // over; remove(Object) drops the first element of the copy equal to each matching entry.
        List<Product> deletedList = new ArrayList<Product>();
        deletedList.addAll(cartProducts);
        if (!cartProducts.isEmpty()) {
            for (Product prod : cartProducts) {
                if (prod.name.equalsIgnoreCase(productCart.name)) {
                    deletedList.remove(prod);
                }
            }
        }
        String productListString = gson.toJson(deletedList, type);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("List shopping cart_" + compId, productListString);
        editor.commit();
    }

}
