/*
 * Renders one row per OrderProduct: image, name, one text view per attribute value, unit price
 * with quantity, and a line subtotal. Amounts are formatted to two decimals with the configured
 * currency symbol. The AppConfig is re-read from preferences into a field on each getView call,
 * and that field then supplies the currency and font. Every position must hold a non-null
 * OrderProduct with a non-null attributeValues list, since both are dereferenced directly.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.OrderProduct;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class DetailOrderAdapter extends ArrayAdapter<OrderProduct> {

	private final String TAG = DetailOrderAdapter.class.getCanonicalName();
	
	private Context context;
	
	private int itemResourceId;
	
	private LayoutInflater inflater;
	
	private AppConfig config;
	
	private DetailOrderAdapter(Context context, int resource, List<OrderProduct> order) {
		
		super(context, resource, order);
		
		this.context = context;
		this.itemResourceId = resource;
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public DetailOrderAdapter(Context context, List<OrderProduct> order, int itemResourceId) {
		this(context, itemResourceId, order);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		OrderProduct product = getItem(position);
		
		config = Util.getConfigFromPreference(context);

		// A row is inflated only the first time; a recycled convertView is bound to this item.
		if (convertView == null) {
			
			convertView = inflater.inflate(itemResourceId, null);
			
			Log.e(TAG, "CONVERT VIEW = " +convertView);
		}
			
			ImageView image = (ImageView) convertView.findViewById(R.id.product_image);

			String url = product.imageUrl;
			
			int defaultImage = R.drawable.empty;
			
			// Only null falls back to the default image; an empty URL string is still handed to
			// the image loader.
			if (url != null) {
				
				Cache.get().getImageLoader(context).displayImage(image, url, defaultImage);
				
			} else {
				
				image.setImageResource(defaultImage);
			}

			TextView pType = (TextView) convertView.findViewById(R.id.product_type);
			// The product type view is hidden on every bind, whatever the product.
			pType.setVisibility(View.GONE);

			TextView name = (TextView) convertView.findViewById(R.id.product_name);
			String productName = product.name;
			name.setText(productName);
			
			LinearLayout attrContainer = (LinearLayout) convertView.findViewById(R.id.attribute_container);
			attrContainer.removeAllViews();
			List<String> attrValues = product.attributeValues;
			Log.e(TAG, "ATTR SIZE = " +attrValues.size());
			for (String attr : attrValues) {
				
				Log.e(TAG, "ATTR NAME = " +attr);
				
				TextView attrText = new TextView(context);
				// Each attribute gets its own new TextView in the white_theme color at size 15,
				// which setTextSize treats as scaled pixels.
				attrText.setTextColor(context.getResources().getColor(R.color.white_theme));
				attrText.setTextSize(15);
				attrText.setText(attr);
				
				// The container was emptied above, so a recycled row shows only this item's attributes.
				attrContainer.addView(attrText);

			}

			// The US locale fixes the separators whatever the device locale, and exactly two
			// fraction digits are shown: 1234.5 becomes "1,234.50".
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			
			float price = product.price;
			String p = nf.format(price);

			
			Log.e("DetailOrderAdapter", "product.price="+product.price);
			int quantityTotal = product.quantity;

			TextView priceProduct = (TextView) convertView.findViewById(R.id.price_product);
			// Unit price line: symbol "$", price 12.5 and quantity 3 give "$12.50 X 3".
			String price_ = config.currencySymbol + p + " X " + quantityTotal;
			priceProduct.setText(price_);

			TextView subtotal = (TextView) convertView.findViewById(R.id.subtotal);
			// The subtotal is computed in float from quantity times price. With 12.5 and 3 this
			// gives 37.5, shown as "$ 37.50" with a space after the symbol.
			float priceQuantityTotal = (quantityTotal * product.price);
			String pq = nf.format(priceQuantityTotal);
			String totalPrice = config.currencySymbol +" "+pq;
			subtotal.setText(totalPrice);

			String fontType = Util.getFontType(config.appFont);
			// The font is applied from product_container_page_one, so the row layout must include
			// that id.
			Util.applyFont(context, convertView.findViewById(R.id.product_container_page_one), fontType);

		return convertView;
	}

	
}
