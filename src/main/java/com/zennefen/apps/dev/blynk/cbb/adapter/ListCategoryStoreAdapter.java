/*
 * Binds store Category items to rows of a caller-supplied layout and shows each category's icon
 * and name. The public constructor forwards to a private one that passes the list and layout to
 * ArrayAdapter and caches an inflater. getView reuses or inflates the row, then loads the icon
 * through the shared cached image loader.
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
import com.zennefen.apps.dev.blynk.cbb.bean.store.Category;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;

import java.util.List;

public class ListCategoryStoreAdapter extends ArrayAdapter<Category> {

	private static String TAG = ListCategoryStoreAdapter.class.getCanonicalName();
	
	private Context context;
	
	private int itemResourceId;
	
	private LayoutInflater inflater;

	public ListCategoryStoreAdapter(Context context, List<Category> categories, int itemResourceId){
		this(context, itemResourceId, categories);
	}

	private ListCategoryStoreAdapter(Context context, int itemResourceId, List<Category> categories){
		
		super(context, itemResourceId, categories);
		
		this.context = context;
		this.itemResourceId = itemResourceId;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			
			convertView = inflater.inflate(
					itemResourceId,
					null);
			
			Log.e(TAG, "CONVERT VIEW = " +convertView);

		}

		Category item = getItem(position);

		// When the item is null, the row is returned untouched and keeps any content from its
		// previous use.
		if (item != null) {

			ImageView imageStore = (ImageView) convertView.findViewById(R.id.store_image);

			String url = item.categoryIconURL;
			int defaultImage = R.drawable.empty;
			
			// A null, empty or whitespace-only URL sets the default image directly; for example "
			// " trims to empty and skips the loader. Setting it explicitly also replaces any icon
			// left on a recycled row.
			if (url != null ){
				
				if (!url.trim().isEmpty()) {
					Cache.get().getImageLoader(context).displayImage(imageStore, url, defaultImage);
				}else{
					imageStore.setImageResource(defaultImage);
				}
				
			} else {			
				imageStore.setImageResource(defaultImage);
			}
			
			TextView storeName = (TextView) convertView.findViewById(R.id.store_name);
			storeName.setText(item.categoryName);

		}

		return convertView;
	}

}
