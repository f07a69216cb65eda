/*
 * Binds a list of DynamicAttribute items to a spinner: getView fills the closed, selected view and
 * getDropDownView fills each row of the open list, both from the one layout resource given to the
 * constructor. Each method reuses the recycled view or inflates a new one. It then loads the
 * item's image through the shared Cache image loader, or resets and hides the image when there is
 * no URL. Last, it sets the label and applies the font named in the AppConfig read at
 * construction. Only the drop-down rows are coloured: the "Select One" placeholder is drawn in the
 * sign_up_button colour with white text, and every other row is white with magenta text.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.DynamicAttribute;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class SpinnerAttributeAdapter extends ArrayAdapter<DynamicAttribute>implements SpinnerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private int itemResourceId;
	/**
	 * Read from preferences once, in the constructor; both view methods take the font name from it
	 * on every bind.
	 */
	private AppConfig config;
	private static String TAG = SpinnerAttributeAdapter.class.getCanonicalName();
	private String type;
	public SpinnerAttributeAdapter(Context context, int resource, List<DynamicAttribute> dynamicAttr) {
		super(context, resource, dynamicAttr);
		this.context = context;
		this.itemResourceId = resource;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		config = Util.getConfigFromPreference(context);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// With a null parent, the layout parameters declared on the layout's root element are
			// not resolved against the spinner.
			convertView = inflater.inflate(this.itemResourceId,null);
			Log.e(TAG,"CONVERT VIEW = "+convertView);
		}
		DynamicAttribute attr = getItem(position);
		if (attr != null) {
			ImageView categoryImage = (ImageView)convertView.findViewById(R.id.attr_image);
			String url = attr.imageUrl;
			// Given to the image loader together with the URL, and set directly on the image when
			// there is no URL.
			int imgResId = R.drawable.empty;
			// A recycled row whose item has no URL shows the empty image, hidden, instead of the last
			// item's.
			if (url != null) {
				Cache.get().getImageLoader(context).displayImage(categoryImage, url, imgResId);
				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setImageResource(imgResId);
				categoryImage.setVisibility(View.GONE);
			}
			TextView attrName = (TextView)convertView.findViewById(R.id.attr_name);
			attrName.setText(attr.valueLabel);

			// The font is applied on every bind, so a newly inflated row and a recycled one end up
			// with the same typeface.
			String fontType = Util.getFontType(config.appFont);
			Util.applyFont(context, attrName, fontType);
		}
		return convertView;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(this.itemResourceId,null);
			Log.e(TAG,"CONVERT VIEW = "+convertView);
		}
		DynamicAttribute attr = getItem(position);
		if (attr != null) {
			ImageView categoryImage = (ImageView)convertView.findViewById(R.id.attr_image);
			String url = attr.imageUrl;
			int imgResId = R.drawable.empty;
			if (url != null) {
				Cache.get().getImageLoader(context).displayImage(categoryImage, url, imgResId);
				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setImageResource(imgResId);
				categoryImage.setVisibility(View.GONE);
			}
			// This is the row container whose background marks the placeholder entry.
			LinearLayout spinnerLayout = (LinearLayout)convertView.findViewById(R.id.spinner_layout);
			TextView attrName = (TextView)convertView.findViewById(R.id.attr_name);

			String fontType = Util.getFontType(config.appFont);
			Util.applyFont(context, attrName, fontType);
			
			String label = attr.valueLabel;
			// The match ignores case, so "Select One", "SELECT ONE" and "select one" all get the
			// highlighted style. Both branches set the background and the text colour, so a
			// recycled row never keeps the placeholder's colours.
			if (label.equalsIgnoreCase("Select One")) {
				spinnerLayout.setBackgroundColor(context.getResources().getColor(R.color.sign_up_button));
				attrName.setTextColor(Color.WHITE);
			}
			else {
				spinnerLayout.setBackgroundColor(Color.WHITE);
				attrName.setTextColor(Color.MAGENTA);
			}
			attrName.setText(label);
		}
		return convertView;
	}
}
