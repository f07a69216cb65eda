/*
 * Lists GiftCard entries with a thumbnail, the card name and its description, and marks inactive
 * cards. Rows are inflated against the parent for layout params but not attached to it. Items are
 * read by position from the list field, the same list passed to ArrayAdapter.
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
import com.zennefen.apps.dev.blynk.cbb.bean.GiftCard;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;

public class GiftCardAdapter extends ArrayAdapter<GiftCard> {

	LayoutInflater inflater;
	Context context;
	ArrayList<GiftCard> list;
	
	public GiftCardAdapter(Context context, ArrayList<GiftCard> objects) {
		super(context, R.layout.gift_card_list_layout, objects);
		this.list = objects;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View newView = convertView;
		
		if (newView == null) {
			
			newView = inflater.inflate(R.layout.gift_card_list_layout, parent, false);
			
		}
		
		ImageView ivThumb = (ImageView) newView.findViewById(R.id.iv_thumbnail);
		TextView tvTitle = (TextView) newView.findViewById(R.id.tv_title);
		TextView tvSubTitle = (TextView) newView.findViewById(R.id.tv_sub_title);
		
		GiftCard card = list.get(position);
		
		tvTitle.setText(card.cardName);
		tvSubTitle.setText(card.description);
		
		if (!card.active) {
			
			// setText above has just replaced the title, so appending here never stacks the suffix
			// on a recycled row; an inactive "Gold" card shows "Gold [inactive]".
			tvTitle.append(" [inactive]");
			
		}
		
		// A thumbnail value of CBB_STAMP_OWN, in any case, selects the bundled stamp drawable
		// instead of a download. The field must be non-null because equalsIgnoreCase is called on
		// it.
		if(card.cardThumbnailImageUrl.equalsIgnoreCase("CBB_STAMP_OWN")){
			
			ivThumb.setImageResource(R.drawable.cbb_stamp_thumb);
			
		}else{
			
			new ImageLoader(context).displayImage(ivThumb, card.cardThumbnailImageUrl, R.drawable.empty);
			
		}
		
		return newView;
	}
	
}
