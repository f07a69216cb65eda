/*
 * Binds Product items to list rows, each showing the product's image, name and price, then applies
 * the configured app font to the row. The constructors load the app config from preferences and
 * get the layout inflater once, and getView reuses both for every row. getView recycles the row
 * the list passes back when there is one and inflates a new one otherwise. Prices are shown with
 * exactly two decimals after the configured currency symbol.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SearchProductAdapter extends ArrayAdapter<Product> {

    private static String TAG = SearchProductAdapter.class.getCanonicalName();

    private Context context;
    private LayoutInflater inflater;
    private int itemResourceId;
    private AppConfig config;

    /**
     * Delegates to the other constructor with the last two arguments swapped, so both argument
     * orders build the same adapter.
     */
    public SearchProductAdapter(Context context, List<Product> product, int itemResourceId) {
        this(context, itemResourceId, product);
    }

    public SearchProductAdapter(Context context, int itemResourceId, List<Product> products) {
        super(context, itemResourceId, products);

        this.context = context;
        this.itemResourceId = itemResourceId;
        // getView reads this stored config for every row rather than reading preferences again per
        // bind.
        config = Util.getConfigFromPreference(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(itemResourceId, null);
            Log.e(TAG, "CONVERT VIEW = " + view);
        }

        Product product = getItem(position);

        // A null item skips all binding, so a recycled row is returned still showing whatever it
        // displayed before.
        if (product != null) {
            ImageView categoryImage = (ImageView) view.findViewById(R.id.category_image);
            String imageUrl = product.primaryImageUrl;
            int id = R.drawable.empty;
            if (imageUrl != null) {
                Cache.get().getImageLoader(context).displayImage(categoryImage, imageUrl, id);
            } else {
                categoryImage.setImageResource(id);
            }

            TextView name = (TextView) view.findViewById(R.id.category_name);
            String strName= product.name;
            name.setText(strName);

            TextView price = (TextView) view.findViewById(R.id.price);
            // Locale.US fixes the separators regardless of device locale; for example, 1234.5
            // becomes "1,234.50", shown as the currency symbol, a space, then "1,234.50".
            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            String orp = formatter.format(product.price);
            String priceStr = config.currencySymbol + " " + orp;
            price.setText(priceStr);

            // The font is reapplied on every bind, covering freshly inflated and recycled rows
            // alike.
            String fontType = Util.getFontType(config.appFont);
            Util.applyFont(context, view.findViewById(R.id.category_container), fontType);

        }

        return view;
    }
}
