/*
 * Shows Promotion entries as rows with a title, an optional description and an image. The image is
 * fetched off the UI thread by a DownloadIcon task started on each bind, which shows the row's
 * spinner while it runs. Each task tags the ImageView with itself and applies its bitmap only if
 * it is still the latest tag. App config is read from preferences on every bind; a compact page
 * style turns the title and description white.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class PromotionAdapter extends ArrayAdapter<Promotion> {
	private Context context;

	private int itemResourceId;

	private static String TAG = CategoryProductAdapter.class
			.getCanonicalName();

	private LayoutInflater inflater;

	public PromotionAdapter(Context context, List<Promotion> promotion,
			int itemResourceId) {
		// Reorders the arguments and delegates to the other constructor.
		this(context, itemResourceId, promotion);
	}

	public PromotionAdapter(Context context, int itemResourceId,
			List<Promotion> promotion) {
		super(context, itemResourceId, promotion);

		this.context = context;

		this.itemResourceId = itemResourceId;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// New rows are inflated without a parent; recycled rows are refilled in place.
			convertView = inflater.inflate(itemResourceId, null);
		}
		final Promotion promo = getItem(position);
		// A null promotion leaves a recycled row showing its previous content.
		if (promo != null) {
			ImageView promoImage = (ImageView) convertView.findViewById(R.id.image);
			ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			
			String url = promo.imageUrl;
			// This task does not clear the old image first, so a recycled row shows the previous
			// promotion's picture until the load ends; only the task started last for the row
			// sets the image.
			new DownloadIcon(spinner, url, promoImage).execute();
			
			TextView promoName = (TextView) convertView.findViewById(R.id.name);
			promoName.setText(promo.title);
			
			TextView promoDesc = (TextView) convertView.findViewById(R.id.description);
			Log.e(TAG, "promo.description = " + promo.description);
			// TextUtils.isEmpty is true for both null and "", and either one hides the
			// description.
			if(TextUtils.isEmpty(promo.description)){
				promoDesc.setVisibility(View.GONE);
			}else{
				promoDesc.setText(promo.description);
				promoDesc.setVisibility(View.VISIBLE);
			}

			AppConfig config = Util.getConfigFromPreference(context);
			// Only the compact style sets text colours here; other styles keep the layout's
			// colours or whatever a recycled row already had.
			if(config.layoutPageStyle.equalsIgnoreCase("compact")){
				promoName.setTextColor(Color.WHITE);
				promoDesc.setTextColor(Color.WHITE);
			}
			
		}

		return convertView;
	}
	
	private class DownloadIcon extends AsyncTask<Bitmap, Void, Bitmap> {
		ImageView imageStore;

		String url;

		ProgressBar spinner;

		public DownloadIcon(ProgressBar pb, String url, ImageView promoImage) {
			this.imageStore = promoImage;
			// The tag is set on the UI thread at construction, before any background work, so a
			// later bind of the same row replaces it right away.
			imageStore.setTag(this);

			this.url = url;
			this.spinner = pb;

		}

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);

		}

		@Override
		protected Bitmap doInBackground(Bitmap... arg0) {
			Bitmap originalBmp;
			
			if(url != null){
				// Runs on a background thread through the shared cache's image loader.
				originalBmp = Cache.get().getImageLoader(context).getBitmap(url, 200);
			}else{
				// A missing url uses the bundled empty drawable, which must be a BitmapDrawable
				// for this cast to work.
				Drawable drawable = context.getResources().getDrawable(R.drawable.empty);
				originalBmp = ((BitmapDrawable) drawable).getBitmap();
			}

			return originalBmp;

		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// Result from a superseded task; it is dropped, and the newest task is left to hide
			// the spinner.
			if (imageStore.getTag() != this) {
				return;
			}

			if (bmp != null) {
				imageStore.setImageBitmap(bmp);
				imageStore.setVisibility(View.VISIBLE);
			}
			spinner.setVisibility(View.GONE);
		}

	}

}
