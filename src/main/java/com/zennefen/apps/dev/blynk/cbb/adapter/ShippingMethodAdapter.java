/*
 * Binds ShippingMethod items to list rows that show the method's icon and its name in bold. The
 * constructors load the app config from preferences and get the layout inflater once for reuse in
 * getView. getView reuses the recycled row when given one, loads the icon by URL or falls back to
 * the empty drawable, and sets the name as HTML. The configured font is then applied to the row
 * whether or not an item was found.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.ShippingMethod;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class ShippingMethodAdapter extends ArrayAdapter<ShippingMethod> {
    private static String TAG = CategoryProductAdapter.class.getCanonicalName();

    private Context context;
    private LayoutInflater inflater;
    private int itemResourceId;
    private AppConfig config;

    public ShippingMethodAdapter(Context context, List<ShippingMethod> sm, int itemResourceId) {
        // Delegates to the other constructor with the arguments reordered; both orders produce the
        // same adapter.
        this(context, itemResourceId, sm);
    }

    public ShippingMethodAdapter(Context context, int itemResourceId, List<ShippingMethod> sm) {

        super(context, itemResourceId, sm);

        this.context = context;
        this.itemResourceId = itemResourceId;
        config = Util.getConfigFromPreference(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(itemResourceId, null);
        }

        ShippingMethod shippingMethod = getItem(position);

        if (shippingMethod != null) {
            ImageView iconImage = (ImageView) view.findViewById(R.id.image);
            String imageUrl = shippingMethod.methodIconUrl;
            int id = R.drawable.empty;
            if (imageUrl != null) {
                Cache.get().getImageLoader(context).displayBackground(iconImage, imageUrl, id, 200);
            } else {
            // Setting the empty drawable here keeps a recycled row from showing the previous
            // method's icon when this one has no URL.
            iconImage.setImageResource(id);
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            String htmldata = "<b>" + shippingMethod.methodName + "<b>";
            // Html.fromHtml turns the tags into bold styling instead of showing them as literal
            // text.
            name.setText(Html.fromHtml(htmldata));
        }

        // This runs outside the null check, so every returned row gets the font, including rows
        // whose item is null.
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(context, view.findViewById(R.id.shipping_adapter), fontType);
        return view;
    }
}
