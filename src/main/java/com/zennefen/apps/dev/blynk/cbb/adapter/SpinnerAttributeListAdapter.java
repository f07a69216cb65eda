/*
 * Adapts a list of DynamicAttribute items for spinner use, with getView for the closed view and
 * getDropDownView for the rows of the open list. Both methods inflate the constructor's layout
 * only when no view is recycled. Each then shows the item's image through the Cache image loader,
 * or the empty drawable hidden when the URL is null. It sets the label text and applies the font
 * from the AppConfig loaded once from preferences. In the drop-down, a label equal to "SELECT ONE"
 * in any case gets the sign_up_button background with white text; every other label gets a white
 * background with magenta text.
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
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.DynamicAttribute;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class SpinnerAttributeListAdapter extends ArrayAdapter<DynamicAttribute> {
	private Context context;
	private LayoutInflater inflater;
	private int itemResourceId;
	/**
	 * Loaded in the constructor and shared by both view methods as the source of the font name.
	 */
	private AppConfig config;
	private static String TAG = SpinnerAttributeListAdapter.class.getCanonicalName();
	private String type;
	public SpinnerAttributeListAdapter(Context context, int resource, List<DynamicAttribute> dynamicAttr) {
		super(context, resource, dynamicAttr);
		this.context = context;
		this.itemResourceId = resource;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		config = Util.getConfigFromPreference(context);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent leaves the root's XML layout parameters unresolved
			// against the spinner.
			convertView = inflater.inflate(this.itemResourceId,null);
			Log.e(TAG,"CONVERT VIEW = "+convertView);
		}
		DynamicAttribute attr = getItem(position);
		if (attr != null) {
			ImageView categoryImage = (ImageView)convertView.findViewById(R.id.attr_image);
			String url = attr.imageUrl;
			// The empty drawable is passed to the image loader along with the URL, and is set
			// directly when there is no URL.
			int imgResId = R.drawable.empty;
			// When the URL is null the image is reset to the empty drawable and hidden, so a reused
			// view does not keep the previous row's picture.
			if (url != null) {
				Cache.get().getImageLoader(context).displayImage(categoryImage, url, imgResId);
				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setImageResource(imgResId);
				categoryImage.setVisibility(View.GONE);
			}
			TextView attrName = (TextView)convertView.findViewById(R.id.attr_name);
			attrName.setText(attr.valueLabel);

			// The font is reapplied on each bind, whether the row view is new or reused.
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
			// This container's background is what distinguishes the placeholder row from real
			// choices.
			LinearLayout spinnerLayout = (LinearLayout)convertView.findViewById(R.id.spinner_layout);
			TextView attrName = (TextView)convertView.findViewById(R.id.attr_name);

			String fontType = Util.getFontType(config.appFont);
			Util.applyFont(context, attrName, fontType);
			
			String label = attr.valueLabel;
			// equalsIgnoreCase means "Select One" and "select one" also take this branch. Both
			// branches set background and text colour together, so a reused row drops the previous
			// item's colours.
			if (label.equalsIgnoreCase("SELECT ONE")) {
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
