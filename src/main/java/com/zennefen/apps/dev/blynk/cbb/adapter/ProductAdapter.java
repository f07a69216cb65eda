/*
 * Builds product grid cells from a list of Product objects, reading the app config from
 * preferences again on every bind. The layout is picked only when a new cell is inflated: the
 * PRICE thumb type gets the three-column layout, a compact page style gets the tnb layout, and
 * anything else gets the two-column layout. The PRICE path fills the image, the formatted price
 * and a sold-out badge. The other path also sizes the image frame from the screen metrics and the
 * configured thumbnail height, and can add a name or brand label. Both paths end by applying the
 * font, forcing white text on a black background and hiding the info bar.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.MemoryCache;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ProductAdapter extends BaseAdapter {

	private static String TAG = ProductAdapter.class.getCanonicalName();

	private Context mContext;

	private AppConfig config;

	private MemoryCache memoryCache;

	private List<Product> products;

	private int actualScreen;

	/**
	 * Refreshed from the display metrics on each non-PRICE bind and read only within that same
	 * bind.
	 */
	private int screenWidth;
	private int screenHeight;

	public ProductAdapter(Context c, List<Product> products, int actualScreen) {
		mContext = c;

		this.products = products;
		this.actualScreen = actualScreen;

		memoryCache = new MemoryCache();
	}

	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	public long getItemId(int position) {
		// indexOf returns the first element equal to this one, so products that compare equal all
		// get the lowest of their positions as id.
		return products.indexOf(products.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AppConfig config = Util.getConfigFromPreference(mContext);

		int choosenType = config.productThumbType;
		Flag.ProductType proType = Flag.ProductType.getType(choosenType);

		Product item = (Product) getItem(position);
		ViewHolder holder;
		// A recycled cell keeps the layout it was inflated with, even if the thumb type or page
		// style has changed since.
		if (convertView == null) {

			if (proType == Flag.ProductType.PRICE) {
				convertView = inflater.inflate(
						R.layout.product_fragment_adapter_three_column, null);
				Log.e("", "loaded product_fragment_adapter_three_column");
			} else {
				// Check compact
				String layoutStr = config.layoutPageStyle;

				// layoutPageStyle must be non-null here; the comparison ignores case, so "Compact"
				// also selects the tnb layout.
				if (layoutStr.equalsIgnoreCase("compact")) {
					convertView = inflater.inflate(
							R.layout.product_fragment_adapter_tnb, null);
					Log.e("", "loaded product_fragment_adapter_tnb");
				} else {
					Log.e("", "loaded product_fragment_adapter_two_column");
					convertView = inflater.inflate(
							R.layout.product_fragment_adapter_two_column, null);
				}
			}

			// Title colours are applied only when a cell is first inflated; recycled cells keep
			// the colours they got then.
			ColorChanger.changeWindowsTitleBackgroundColor(
					(ViewGroup) convertView, config);
			ColorChanger.changeWindowsTitleForegroundColor(
					(ViewGroup) convertView, config);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (proType == Flag.ProductType.PRICE) {
			// setting up components
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.product_image);
			holder.textPrice = (TextView) convertView
					.findViewById(R.id.product_price);
			holder.imageSoldOut = (ImageView) convertView
					.findViewById(R.id.sold_out_image);

			String url = item.primaryImageUrl;

			int imgResId = R.drawable.empty;

			if (holder.image != null) {
				if (url != null) {
					// A null url skips the loader and shows the empty drawable directly.
					Cache.get().getImageLoader(mContext)
							.displayImage(holder.image, url, imgResId, 350);
				} else {
					holder.image.setImageResource(imgResId);
				}
			}
			config = Util.getConfigFromPreference(mContext);

			// Formats with the default locale, so 12.5 becomes "12.50", or "12,50" in locales that
			// use a decimal comma.
			String rawPrice = String.format("%.2f", item.price);
			String price = config.currencySymbol + " " + rawPrice;

			if (config.hidePrice) {
				holder.textPrice.setVisibility(View.GONE);
			} else {
				holder.textPrice.setText(price);
			}

			String soldOutImage = config.soldOutLogoImage;

			boolean stockEnabled = config.stockEnabled;

			// The badge needs both stock tracking and a configured logo URL, and shows only when
			// the balance is exactly 0; any other balance, including a negative one, hides it.
			if (stockEnabled && soldOutImage != null) {
				Log.e(TAG, "BALANCE = " + item.balance);
				if (item.balance == 0) {
					holder.imageSoldOut.setVisibility(View.VISIBLE);
					Cache.get()
							.getImageLoader(mContext)
							.displayImage(holder.imageSoldOut, soldOutImage,
									R.drawable.empty, 100);
				} else {
					holder.imageSoldOut.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.imageSoldOut.setVisibility(View.INVISIBLE);
			}
		} else {
			// setting up components
			holder = new ViewHolder();
			holder.frame = (FrameLayout) convertView
					.findViewById(R.id.frame_image);
			holder.image = (ImageView) convertView
					.findViewById(R.id.product_image);
			holder.imageSoldOut = (ImageView) convertView
					.findViewById(R.id.sold_out_image);
			// Only this branch stores the holder on the view; the PRICE branch builds one without
			// attaching it.
			convertView.setTag(holder);

			DisplayMetrics displayMetrics = mContext.getResources()
					.getDisplayMetrics();
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;

			String url = item.primaryImageUrl;

			int imgResId = R.drawable.empty;

			if (holder.image != null) {
				if (url != null) {
					Cache.get().getImageLoader(mContext)
							.displayImage(holder.image, url, imgResId, 350);
				} else {
					holder.image.setImageResource(imgResId);
				}
			}

			// Half the screen width less 5%; for example, a 1080 px wide screen gives (1080 / 2) *
			// 0.95 = 513.
			int imageWidth = (int) ((screenWidth / 2) * 0.95);
			// configured height is relative to a 1136px tall screen
			int productThumbnailHeight = (int) ((Util.getConfigFromPreference(mContext).productThumbnailHeight / 1136f) * screenHeight);
			int yImage;
			// A configured height of 0, or one small enough to truncate to 0, falls back to 1.2
			// times the width: 513 gives 615.
			if (productThumbnailHeight != 0) {
				yImage = productThumbnailHeight;
			} else {
				yImage = (int) (imageWidth * 1.2f);
			}

			// frame's width = parent's width
			int xImage = LinearLayout.LayoutParams.MATCH_PARENT;
			// Layout params of the parent type are needed on each view: LinearLayout params for
			// the frame and FrameLayout params for the image inside it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(xImage, yImage);
			holder.frame.setLayoutParams(params);

			FrameLayout.LayoutParams paramsFM = new FrameLayout.LayoutParams(
					xImage, yImage);
			// Raw pixel margin of -18 that pulls the image up inside its frame; it is not scaled
			// by screen density.
			paramsFM.setMargins(0, -18, 0, 0);
			// Gravity value 1 is CENTER_HORIZONTAL.
			paramsFM.gravity = 1;
			holder.image.setLayoutParams(paramsFM);

			holder.textPrice = (TextView) convertView
					.findViewById(R.id.product_price);
			
			// limit to 2 decimal places
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			// Locale.US also adds grouping, so a price of 1234.5 becomes "1,234.50" regardless of
			// the device locale.
			String formatPrice = nf.format(item.price); 
			
			String price = config.currencySymbol + " " + formatPrice;

			String label;

			String layoutStr = config.layoutPageStyle;
			String source;
			// A compact style shows only the price; the other styles also fill the label view,
			// which must then exist in the two-column layout.
			if (layoutStr.equalsIgnoreCase("compact")) {
				source = "<br><big>" + price + "</br></big>";
			} else {
				source = "<br><b><big>" + price + "</br></big><b>";
				holder.textLabel = (TextView) convertView
						.findViewById(R.id.product_label_price);
				// The label shows either the brand or the product name, chosen by config.
				if (config.displayBrandNamesOnly) {
					label = item.brand;
				} else {
					label = item.name;
				}
				holder.textLabel.setText(label);
			}

			holder.textPrice.setText(Html.fromHtml(source));

			// The price is made visible again explicitly, so a recycled cell that was hidden
			// earlier shows its price once hidePrice is off.
			if (config.hidePrice) {
				holder.textPrice.setVisibility(View.GONE);
			} else {
				holder.textPrice.setVisibility(View.VISIBLE);
			}

			String soldOutImage = config.soldOutLogoImage;

			boolean stockEnabled = config.stockEnabled;

			if (stockEnabled && soldOutImage != null) {
				Log.e(TAG, "BALANCE = " + item.balance);
				if (item.balance == 0) {
					holder.imageSoldOut.setVisibility(View.VISIBLE);
					Cache.get()
							.getImageLoader(mContext)
							.displayImage(holder.imageSoldOut, soldOutImage,
									R.drawable.empty, 100);
				} else {
					holder.imageSoldOut.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.imageSoldOut.setVisibility(View.INVISIBLE);
			}

		}
		String FONT_TYPE = Util.getFontType(config.appFont);
		Util.applyFont(mContext,
				convertView.findViewById(R.id.product_container), FONT_TYPE);

		// Runs after every branch, so all text in the row is white on the row's black
		// background, whatever the colours set earlier.
		ColorChanger.changeAllTextColor((ViewGroup) convertView, "#FFFFFF");

		convertView.setBackgroundColor(Color.BLACK);

		// Every layout inflated above must contain regular_info_bar, or this lookup returns null.
		convertView.findViewById(R.id.regular_info_bar).setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * frame and textLabel are only filled on the non-PRICE path, and textLabel only for
	 * non-compact styles.
	 */
	private static class ViewHolder {
		FrameLayout frame;
		ImageView image;
		TextView textPrice;
		ImageView imageSoldOut;
		TextView textLabel;

	}
}
