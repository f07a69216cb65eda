/*
 * Renders SubCategory rows from a caller-supplied layout, styled by the AppConfig read once from
 * preferences in the constructor. Each bind first sets the row background: the compact layout
 * style paints it with the configured product-page color, and any other style keeps the layout's
 * own drawable and lowers its alpha. Then, for a non-null item, it decides whether the thumbnail
 * shows from the hide flag and the URL, writes the bolded name in the app font, and shows the next
 * arrow only when the item has subcategories.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.SubCategory;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class CategoryProductAdapter extends ArrayAdapter<SubCategory> {

	private static String TAG = CategoryProductAdapter.class.getCanonicalName();
	
	private Context context;
	
	private int itemResourceId;
	
	private LayoutInflater inflater;
	
	private AppConfig config;
	
	private String type;

	/**
	 * Both public constructors take the same arguments in a different order, and this one forwards
	 * to the other.
	 */
	public CategoryProductAdapter(Context context, List<SubCategory> subCategories, int itemResourceId, String type) {
		this(context, itemResourceId, subCategories, type);
	}

	public CategoryProductAdapter(Context context, int resources, List<SubCategory> subList, String type) {
		
		super(context, resources, subList);
		
		this.context = context;
		this.itemResourceId = resources;
		this.type = type;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The config is read once here, so preference changes made after construction do not reach
		// this adapter's rows.
		this.config = Util.getConfigFromPreference(context);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(itemResourceId, null);
		}

		SubCategory product = getItem(position);
		
		// change background
		View backgroundimage = convertView.findViewById(R.id.category_container);
		
		// if layout style is compact
		if(config.layoutPageStyle.equalsIgnoreCase("compact")){

			// we set it to set bg color
			backgroundimage.setBackgroundColor(ColorChanger.getRGB((config.productPagesBgColor)));
			
		}else{

			// not compact
			Drawable background = backgroundimage.getBackground();
			// Sets alpha 80 out of 255 on whatever background the layout defines for
			// category_container, so this branch needs that view to have a background drawable.
			background.setAlpha(80);
			
		}

		// get hide thumbnail
		boolean hideThumb = config.hideCatThumbnail;

		if (product != null) {

			ImageView productImage = null;
			
			productImage = (ImageView) convertView.findViewById(R.id.category_image);

			String url = product.thumbnailImage;
			int defaultImage = R.drawable.empty;
			
			Log.e("", "hideThumbnail="+config.hideCatThumbnail);

			// Hidden or empty thumbnails are GONE; the image path sets VISIBLE again, so a
			// recycled row shows its thumbnail.
			if(hideThumb){
				productImage.setVisibility(View.GONE);
			}else{
				if(!TextUtils.isEmpty(url)){
					productImage.setVisibility(View.VISIBLE);
					Cache.get().getImageLoader(context).displayImage(productImage, url, defaultImage);
				}else{
					productImage.setVisibility(View.GONE);
					productImage.setImageResource(defaultImage);
				}
			}

			String fontType = Util.getFontType(config.appFont);
			
			TextView categoryName = (TextView) convertView.findViewById(R.id.category_name);
			// The name is wrapped in bold markup and parsed by Html.fromHtml, so any markup
			// characters inside the name are interpreted rather than shown literally.
			String txtForHtml = "<b>"+product.name+"<b>";
			categoryName.setText(Html.fromHtml(txtForHtml));
			Util.applyFont(context, categoryName, fontType);
			
		
			int subCategories = product.subCategoriesCount;
			int productsCount = product.productsCount;

			ImageView image = (ImageView) convertView.findViewById(R.id.next_image);

			// INVISIBLE rather than GONE keeps the arrow's space, so names stay aligned with or
			// without an arrow. For example, subCategoriesCount 3 shows the arrow and 0 hides it;
			// productsCount does not affect it.
			if (subCategories != 0) {
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

}
