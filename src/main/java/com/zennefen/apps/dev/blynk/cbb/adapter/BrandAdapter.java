/*
 * Binds a list of plain strings to rows inflated from a caller-supplied layout and writes each
 * string into the row's brand_name text view. The public constructor forwards to a private one,
 * which passes the list and layout to ArrayAdapter and caches an inflater. getView then reuses the
 * recycled row or inflates a new one before filling it.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;

import java.util.List;

public class BrandAdapter extends ArrayAdapter<String> {

	private static String TAG = BrandAdapter.class.getCanonicalName();
	
	private Context context;
	
	private int itemResourceId;
	
	private LayoutInflater inflater;

	public BrandAdapter(Context context, List<String> items, int itemResourceId) {
		this(context, itemResourceId, items);
	}

	private BrandAdapter(Context context, int itemResourceId, List<String> items) {
		
		super(context, itemResourceId, items);
		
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

		String item = getItem(position);

		// A null entry returns the row untouched, so a recycled row keeps the text written by
		// whichever item used it before.
		if (item != null) {

			TextView brandName = (TextView) convertView.findViewById(R.id.brand_name);
			brandName.setText(item);

		}

		return convertView;
	}

}
