/*
 * Lists LoyaltyCard entries with a thumbnail, the card name and its description, reading items by
 * position from the list it was given. Each bind creates a fresh ImageLoader to display the
 * thumbnail, with the empty drawable as the fallback.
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
import com.zennefen.apps.dev.blynk.cbb.bean.LoyaltyCard;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;

public class MobileWalletCardAdapter extends ArrayAdapter<LoyaltyCard> {

	LayoutInflater inflater;
	final Context context;
	
	final ArrayList<LoyaltyCard> values;
	
	public MobileWalletCardAdapter(Context context, ArrayList<LoyaltyCard> values) {
		super(context, R.layout.mobile_wallet_card_list, values);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.values = values;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The item is fetched before the row is inflated, and position must be within the list's
		// bounds.
		LoyaltyCard card = values.get(position);
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.mobile_wallet_card_list, null);
		}
		
		ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
		TextView tvSub = (TextView) convertView.findViewById(R.id.tv_sub_title);
		
		tvTitle.setText(card.cardName);
		tvSub.setText(card.description);
		
		// This call uses the displayImage overload that takes an extra 300 argument; the other
		// adapters call it without one.
		new ImageLoader(context).displayImage(ivThumbnail, card.cardThumbnailImageUrl, R.drawable.empty, 300);
		
		return convertView;
	}
}
