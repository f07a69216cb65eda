/*
 * Shows each Stamp as a single image, drawing its stamp bitmap when isStamped is true and its hole
 * bitmap otherwise, in a view inflated from stamp_layout. On every bind it also applies the font
 * named in the AppConfig read from preferences.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.Stamp;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class StampCardAdapter extends ArrayAdapter<Stamp> {
	LayoutInflater inflater;
	public StampCardAdapter(Context context, int resource,List<Stamp> objects) {
		super(context, resource, objects);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The view is inflated against the parent so its layout parameters apply, but it is
			// not attached; the adapter view adds the returned view itself.
			convertView = inflater.inflate(R.layout.stamp_layout,parent,false);
		}
		Stamp stamp = getItem(position);
		ImageView ivStamp = (ImageView)convertView.findViewById(R.id.iv_stamp);
		
		// Both branches set a bitmap, so a recycled view always shows the current stamp's state.
		if (stamp.isStamped) {
			ivStamp.setImageBitmap(stamp.bmpStamp);
		}
		else {
			ivStamp.setImageBitmap(stamp.bmpHole);
		}

		// The config is fetched from preferences on every call, and the font is applied to the
		// whole row view.
		Util.applyFont(getContext(), convertView, Util.getFontType(Util.getConfigFromPreference(getContext()).appFont));
		
		return convertView;
	}
}
