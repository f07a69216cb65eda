/*
 * Fills coupon rows from a caller-supplied layout. The title and description both get the coupon
 * name, followed by the expiry date, the coupon code and then the app font from the config read at
 * construction. The public constructor reorders its arguments into a private one that passes them
 * to ArrayAdapter and caches an inflater.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Coupon;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

public class CouponAdapter extends ArrayAdapter<Coupon> {

	private static String TAG = CouponAdapter.class.getCanonicalName();
	
	private Context context;
	
	private int itemResourceId;
	
	private LayoutInflater inflater;
	
	private AppConfig config;


	public CouponAdapter(Context context, List<Coupon> coupons, int itemResourceId) {
		this(context, itemResourceId, coupons);
	}

	private CouponAdapter(Context context, int itemResourceId, List<Coupon> coupons) {
		
		super(context, itemResourceId, coupons);
		
		this.context = context;
		this.itemResourceId = itemResourceId;
		// Read once, so later config changes are not seen by rows bound afterwards.
		this.config = Util.getConfigFromPreference(context);
		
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

		Coupon item = getItem(position);

		// A null coupon returns the row untouched, so a recycled row keeps the previous coupon's
		// text.
		if (item != null) {

				String itemName = item.name;
				
				TextView title = (TextView) convertView.findViewById(R.id.coupon_title);
				
				TextView couponDesc = (TextView) convertView.findViewById(R.id.coupon_desc);
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) couponDesc.getLayoutParams();
				
				TextView couponExp = (TextView) convertView.findViewById(R.id.coupon_expired);
				
				TextView couponCode = (TextView) convertView.findViewById(R.id.coupon_code);

				title.setText(itemName);
				// The description is given the coupon name too, so both text views carry the same
				// string.
				couponDesc.setText(itemName);
				
				// Keeps the text before the first "T", e.g. "2020-01-31T00:00:00" gives
				// "2020-01-31"; without a "T", the whole string is used.
				String expDate = item.dateEnd.split("T")[0];
				couponExp.setText("Expire on = "+expDate);
				// item.code is concatenated as is, so a null code shows as the text "null".
				couponCode.setText("Code: = "+item.code);
								
				//apply android font types for variations
				String fontPath = Util.getFontType(config.appFont);
				// The font is applied starting from the coupon_frame_adapter view, so the row
				// layout must contain that id.
				Util.applyFont(context, convertView.findViewById(R.id.coupon_frame_adapter), fontPath);
		}

		return convertView;
	}

}
