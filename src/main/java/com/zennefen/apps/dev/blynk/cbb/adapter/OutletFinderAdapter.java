/*
 * Binds a list of Store records to rows showing name, both address lines joined, phone and an
 * image. The image is loaded off the UI thread by a DownloadIcon task, which is started on every
 * bind and shows the row's progress bar while it runs. Each task tags the row's ImageView with
 * itself, and on completion it only writes its bitmap if it is still that tag, so a recycled row
 * is not filled by an older request. The font comes from config read once in the constructor.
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
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Store;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class OutletFinderAdapter extends ArrayAdapter<Store> {
	private Context context;
	/**
	 * Layout inflated for new rows; it must contain the store_image, progressBar1, store_name,
	 * distance, store_address, tv_phone and finder_adapter ids used in getView.
	 */
	private int itemResourceId;
	private static String TAG = OutletFinderAdapter.class.getCanonicalName();

	private LayoutInflater inflater;

	private AppConfig config;

	public OutletFinderAdapter(Context context, List<Store> stores, int itemResourceId) {
		// Public entry point that only reorders the arguments for the private constructor.
		this(context, itemResourceId, stores);
	}

	private OutletFinderAdapter(Context context, int res, List<Store> objects) {
		super(context, res, objects);
		this.context = context;
		this.itemResourceId = res;
		this.config = Util.getConfigFromPreference(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(itemResourceId, null);

			Log.e(TAG, "CONVERT VIEW = " + convertView);

		}
		final Store item = getItem(position);
		// A null item leaves a recycled row showing its previous store.
		if (item != null) {
			ImageView imageStore = (ImageView) convertView
					.findViewById(R.id.store_image);
			String url = item.imageUrl;

			ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			// A new task runs on every bind, so a recycled row can have several tasks in flight;
			// only the task started last for the row sets the image.
			new DownloadIcon(pb, url, imageStore).execute();

			TextView storeName = (TextView) convertView
					.findViewById(R.id.store_name);
			storeName.setText(item.name);

			// The distance field is always hidden for every row.
			convertView.findViewById(R.id.distance).setVisibility(View.GONE);

			TextView storeAddress = (TextView) convertView
					.findViewById(R.id.store_address);
			// Both address parts go through string concatenation, so a null part shows as the text
			// "null".
			storeAddress.setText(item.address1 + " " + item.address2);

			TextView phone = (TextView) convertView.findViewById(R.id.tv_phone);
			phone.setText(item.phone);

			String FONT_TYPE = Util.getFontType(config.appFont);
			Util.applyFont(context, convertView.findViewById(R.id.finder_adapter), FONT_TYPE);
		}

		return convertView;
	}

	/**
	 * The Bitmap input type is not used; execute() is called with no arguments and the task works
	 * from its fields.
	 */
	private class DownloadIcon extends AsyncTask<Bitmap, Void, Bitmap> {
		ImageView imageStore;

		String url;

		ProgressBar spinner;

		public DownloadIcon(ProgressBar pb, String url, ImageView iv) {
			this.imageStore = iv;

			this.url = url;
			this.spinner = pb;
			// Clearing the image and setting the tag happen at construction on the UI thread,
			// before the background work, so a row never keeps a stale bitmap while the new one
			// loads.
			imageStore.setImageBitmap(null);
			imageStore.setTag(this);

		}

		@Override
		protected void onPreExecute() {
			Log.e(TAG, "on pre execute");
			spinner.setVisibility(View.VISIBLE);

		}

		@Override
		protected Bitmap doInBackground(Bitmap... arg0) {
			Log.e(TAG, "on do In background url = " + url);
			
			Bitmap originalBmp;
			
			if(url != null){
				// Runs on a background thread; a null url falls back to the bundled empty drawable
				// instead of a network or cache load.
				originalBmp = Cache.get().getImageLoader(context).getBitmap(url, 100);
			}else{
				Drawable drawable = context.getResources().getDrawable(R.drawable.empty);
				originalBmp = ((BitmapDrawable) drawable).getBitmap();
			}

			return originalBmp;

		}

		@Override
		protected void onPostExecute(Bitmap bmp) {

			Log.e(TAG, "on post exceute bmp = " + bmp);

			// A newer task has claimed this ImageView, so this result is dropped and the newer
			// task is left to hide the spinner.
			if (imageStore.getTag() != this) {
				return;
			}

			if (bmp != null) {
				imageStore.setImageBitmap(bmp);
				imageStore.setVisibility(View.VISIBLE);
			}
			// The spinner is hidden even when the loader returned null, leaving the image empty.
			spinner.setVisibility(View.GONE);
		}

	}
}
