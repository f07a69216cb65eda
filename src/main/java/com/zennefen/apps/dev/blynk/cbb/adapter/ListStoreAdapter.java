/*
 * Renders Store rows with a name, a description, a floor code and a store image fetched off the
 * main thread. Each bind clears the image, starts a DownloadIcon task and tags the ImageView with
 * it. A finished task writes its bitmap only if it is still the view's tag, so an earlier item's
 * download does not overwrite a recycled row. The floor is found by matching the store's floor id
 * against the floors stored in preferences for the configured company, unless the adapter was
 * built for promotions, in which case the floor view is hidden.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Floor;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Store;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class ListStoreAdapter extends ArrayAdapter<Store> {

	private static String TAG = ListStoreAdapter.class.getCanonicalName();
	
	private Context context;
	
	private int itemResourceId;
	
	private LayoutInflater inflater;
	
	/**
	 * Fixed for the adapter's lifetime: when true, every row hides the floor view instead of
	 * looking the floor up.
	 */
	private boolean promo;

	public ListStoreAdapter(Context context, List<Store> stores, int itemResourceId, boolean promo) {
		this(context, itemResourceId, stores, promo);
	}

	private ListStoreAdapter(Context context, int itemResourceId, List<Store> stores, boolean promo) {
		
		super(context, itemResourceId, stores);
		
		this.context = context;
		this.itemResourceId = itemResourceId;
		this.promo = promo;
		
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

		Store item = getItem(position);

		if (item != null) {

			ImageView imageStore = (ImageView) convertView.findViewById(R.id.store_image);

			String url = item.storeImageUrl;
			
			ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			// A new task starts on every bind; only the row's latest task may set its bitmap.
			imageStore.setImageDrawable(null);
			DownloadIcon task = new DownloadIcon(spinner, url, imageStore);
			imageStore.setTag(R.id.store_image, task);
			task.execute();
			
			TextView storeName = (TextView) convertView.findViewById(R.id.store_name);
			storeName.setText(item.storeName);
			
			TextView storeDescription = (TextView) convertView.findViewById(R.id.store_description);
			storeDescription.setText(item.description);

			TextView floorText = (TextView) convertView.findViewById(R.id.floor);
			if(!promo) {

				// get company id
				String companyId = Util.getConfigFromPreference(context).companyId;

				// get floor
				List<Floor> allFloor = Util.getFloorFromPreference(context, companyId);
				// The linear search stops at the first id match, compared ignoring case, and
				// item.floor must be non-null. With no match the text view keeps what it had,
				// which on a recycled row is the earlier store's code.
				for (Floor floor : allFloor) {

					// if floor id from store is the same as floor id from list
					if (item.floor.equalsIgnoreCase(floor.id)){

						floorText.setText(floor.code);

						break;
					}

				}

			} else {

				// GONE is never reversed in this adapter, which is consistent only because promo
				// cannot change after construction.
				floorText.setVisibility(View.GONE);

			}
			
		}

		return convertView;
	}
	
	/**
	 * Loads one store bitmap in the background and posts it to its ImageView. The shared row
	 * spinner is shown before the load and hidden afterwards, unless a newer task has taken over
	 * the view; in that case the newer task hides the spinner when it finishes.
	 */
	private class DownloadIcon extends AsyncTask<Bitmap, Void, Bitmap> {

		ImageView imageStore;
		String url;
		ProgressBar spinner;
		
		public DownloadIcon(ProgressBar pb, String url, ImageView iv) {

			this.imageStore = iv;
			this.url = url;
			this.spinner = pb;
		}

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params) {

			Bitmap originalBmp = null;
			// The 30 is passed through to the loader's getBitmap. A null URL falls back to the
			// bundled empty drawable, which must be a BitmapDrawable for the cast below.
			if (url != null)
				originalBmp = Cache.get().getImageLoader(context).getBitmap(url, 30);
			else {
				Drawable drawable = context.getResources().getDrawable(R.drawable.empty);
				originalBmp = ((BitmapDrawable) drawable).getBitmap();	
			}

			return originalBmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			
			// Stale-result guard: if the view was rebound, its tag now holds a newer task and this
			// result is dropped without touching the spinner.
			if (imageStore.getTag(R.id.store_image) != this) {
				return;
			}

			if (bmp != null) {

				// Rounded with a corner value of 10 before display; a null bitmap leaves the
				// row without an image.
				Bitmap roundBmp = Util.getRoundedCornerBitmap(bmp, 10);

				imageStore.setImageBitmap(roundBmp);

			}

			spinner.setVisibility(View.GONE);
			
		}
	}

}
