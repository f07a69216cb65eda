/*
 * Lists PromotionData entries with their action name and a "Last viewed" line that is hidden when
 * no view date is stored.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.PromotionData;

import java.util.ArrayList;

public class PromotionArrayAdapter extends ArrayAdapter<PromotionData> {
	final Context context;

	public PromotionArrayAdapter(Context context,
			ArrayList<PromotionData> values) {
		super(context, R.layout.promotion_item_layout, values);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call, even when a convertView is offered; passing parent
		// with attachToRoot false lets the root's layout params resolve without adding it.
		View view = inflater.inflate(R.layout.promotion_item_layout, parent,
				false);

		TextView mainText = (TextView) view.findViewById(R.id.main_text);
		mainText.setText(getItem(position).actionName);

		TextView subText = (TextView) view.findViewById(R.id.sub_text);
		
		String lastViewTime = getItem(position).lastViewDate;
		// Covers both a null and an empty date, so a promotion never viewed shows only its name.
		if(TextUtils.isEmpty(lastViewTime)){
			subText.setVisibility(View.GONE);
		}else{
			subText.setText("Last viewed "+lastViewTime);
			subText.setVisibility(View.VISIBLE);
		}
		

		return view;
	}

}
