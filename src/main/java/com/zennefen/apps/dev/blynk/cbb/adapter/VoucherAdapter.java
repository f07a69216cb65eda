/*
 * Lists Voucher items, each with a thumbnail, a title and a description. Inactive vouchers get "
 * [inactive]" appended to the title. Rows are inflated from voucher_list only when no recycled
 * view is given.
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
import com.zennefen.apps.dev.blynk.cbb.bean.Voucher;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;

public class VoucherAdapter extends ArrayAdapter<Voucher> {
	Context context;
	LayoutInflater inflater;
	/**
	 * The list given to the constructor, kept here and also passed to the superclass; getView
	 * reads items from this field by position.
	 */
	ArrayList<Voucher> list;
	
	public VoucherAdapter(Context context, ArrayList<Voucher> objects) {
		super(context, R.layout.voucher_list, objects);
		this.list = objects;
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.voucher_list,parent,false);
		}

		ImageView ivThumb = (ImageView)convertView.findViewById(R.id.iv_thumbnail);
		TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
		TextView tvSubTitle = (TextView)convertView.findViewById(R.id.tv_sub_title);
		Voucher card = list.get(position);
		// setText replaces the whole title on every bind, so the inactive suffix never builds up
		// on a recycled row.
		tvTitle.setText(card.cardName);
		tvSubTitle.setText(card.description);
		if (!card.active) {
			tvTitle.append(" [inactive]");
		}
		// A new ImageLoader is created on each bind, with the empty drawable passed alongside the
		// thumbnail URL.
		new ImageLoader(context).displayImage(ivThumb, card.cardThumbnailImageUrl, R.drawable.empty);
		return convertView;
	}
}
