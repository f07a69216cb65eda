/*
 * Shows one row per BrandLoyaltyPoint from a fixed layout: the current level name, the point
 * total, a hint with the points still needed for the next level, and the brand logo. The list is
 * handed to ArrayAdapter and also kept in a field, and getView reads items from that field by
 * position. The app font comes from the stored config and is applied on every bind.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.BrandLoyaltyPoint;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;

public class BrandLoyaltyPointListAdapter extends ArrayAdapter<BrandLoyaltyPoint> {

	Context context;
	
	ArrayList<BrandLoyaltyPoint> list;
	
	LayoutInflater inflater;
	
	public BrandLoyaltyPointListAdapter(Context context, ArrayList<BrandLoyaltyPoint> list) {
		super(context, R.layout.brand_loyalty_point_list, list);
		
		this.context = context;
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View newView = convertView;
		
		if (newView == null) {
			
			newView = inflater.inflate(R.layout.brand_loyalty_point_list, null);
			
		}

		TextView tvPoint = (TextView) newView.findViewById(R.id.tv_point);
		
		TextView tvNextLevel = (TextView) newView.findViewById(R.id.tv_next_level);
		
		ImageView ivLogo = (ImageView) newView.findViewById(R.id.iv_logo);
		
		TextView tvTitle = (TextView) newView.findViewById(R.id.tv_title);
		
		// The config is read from preferences on each bind, and the font is applied across the
		// whole row rather than to single views.
		String fontType = Util.getFontType(Util.getConfigFromPreference(context).appFont);
		Util.applyFont(context, newView, fontType);
		
		BrandLoyaltyPoint obj = list.get(position);
		
		tvTitle.setText(obj.currLevelName);
		// The int points value is concatenated with an empty string so that setText gets a String
		// and not a resource id.
		tvPoint.setText(""+obj.points);
		
		// Points still needed: with nextLevelPointReq 500 and points 320, the text reads "another
		// 180 points". A total above the requirement produces a negative number in the sentence.
		int pointDiff = obj.nextLevelPointReq - obj.points;
		
		tvNextLevel.setText("Upgrade to "+obj.nextLevelName+" by collecting another "+pointDiff+" points");
		
		// load logo image
		new ImageLoader(context).displayImage(ivLogo, obj.brandLogoMobileWalletUrl, R.drawable.empty);
		
		return newView;
		
	}
	
}
