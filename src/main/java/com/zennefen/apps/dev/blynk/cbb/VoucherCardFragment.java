/*
 * Shows a voucher as a QR code and its number over a downloaded background, with a close button
 * that pops the back stack. The arguments bundle must be present and must hold a non-null voucher
 * number, since both are used without a null check. The hosting activity's menu is hidden while
 * this screen shows.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.util.GenerateBarcode;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class VoucherCardFragment extends Fragment {

	/**
	 * Argument keys callers use to pass the background link and the voucher number.
	 */
	public static final String BACKGROUND_LINK = "background image link";
	public static final String VOUCHER_NO = "voucherno";
	public static final String MEMBER_ID = "customerid";
	public static final String APP_ID = "appid";

	ImageView ivClose
	,ivCode
	;
	TextView tvNo;

	private View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.voucher_card_layout, container, false);

		ivClose = (ImageView) mainView.findViewById(R.id.iv_close_button);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("","click Close Button point card");
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});


		Bundle bun = getArguments();

		ImageLoader backgroundLoader = new ImageLoader();
		backgroundLoader.setListener(new ImageLoader.OnDoneLoadImageListener() {
			public void update( Bitmap bmp ){
				// Once the image arrives it replaces the root view's own background.
				mainView.setBackground( new BitmapDrawable(mainView.getResources(), bmp) );
			}
		});
		backgroundLoader.execute( bun.getString( BACKGROUND_LINK ) );


		ivCode = (ImageView)mainView.findViewById(R.id.iv_qrcode);

		String inputData = bun.getString(VOUCHER_NO);
		// An empty voucher number still yields a QR code, which encodes a fixed placeholder text
		// instead.
		if( inputData.equalsIgnoreCase("") ){
			inputData = "error-no-voucher-num-found";
		}
		Log.e("inputData","input="+inputData);

		// Encodes the text into a 300x300 bitmap.
		Bitmap bmp = GenerateBarcode.getQRCodeBitmap(inputData, 300, 300);
		ivCode.setImageBitmap(bmp);
		ivCode.setVisibility(View.VISIBLE);


		tvNo = (TextView) mainView.findViewById(R.id.tv_acc_no);
		// Shows the number as passed, so an empty number shows just the prefix.
		tvNo.setText("No  "+bun.getString(VOUCHER_NO));

		
		// hide menus
		if(getActivity() instanceof TabMenuActivity){
			// A tab menu host has its tab menu hidden; a sliding menu host has its action bar
			// hidden.
			Util.hideTabMenu(getActivity());
		}else if(getActivity() instanceof SlidingMenuActivity){
			((SlidingMenuActivity) getActivity()).customizedActionBarHide();
		}else if(getActivity() instanceof TabMenuActivity){
			((TabMenuActivity) getActivity()).customizedActionBarHide();
		}

		return mainView;
	}
}
