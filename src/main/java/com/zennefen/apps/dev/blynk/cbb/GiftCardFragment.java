/*
 * Shows a gift card screen. onCreate reads a background image link, an id and an identification
 * method from the fragment arguments into fields. onCreateView then reads those fields to draw the
 * id as a barcode or QR code bitmap and to load the background image. Because of this, arguments
 * must be set before the fragment is created. The close button pops the fragment back stack to
 * leave the screen.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennefen.apps.dev.blynk.cbb.util.GenerateBarcode;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

public class GiftCardFragment extends Fragment{
	
	/**
	 * Argument keys under which the caller stores the three string values that onCreate reads.
	 */
	public final static String BACKGROUND_LINK = "background image link";
	public final static String ID = "id";
	public final static String IDENTIFICATION_METHOD = "identification method";
	final int BARCODE=0;
	final int QR_CODE=1;
	private String strBackgroundLink="";
	private String strId="";
	/**
	 * Starts at -1, which matches neither case in onCreateView. A method string other than Barcode
	 * or QR therefore leaves the code image unset and its visibility untouched.
	 */
	private int iIdentificationMethod = -1;
	ImageView ivCode,ivBackground,ivClose;
	
	
	View mainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			strBackgroundLink = data.getString(BACKGROUND_LINK);
			strId=data.getString(ID);
			String method = data.getString(IDENTIFICATION_METHOD);
			if(method.equalsIgnoreCase("Barcode")){
				iIdentificationMethod=BARCODE;
			}else if(method.equalsIgnoreCase("QR")){
				iIdentificationMethod=QR_CODE;
			}
		} 
		
		// Hides the custom action bar only when the host is one of the two menu activities; any
		// other host is left as it is.
		Activity tempActivity = getActivity();
        if(tempActivity instanceof SlidingMenuActivity){
        	((SlidingMenuActivity) getActivity()).customizedActionBarHide();
        }else if(tempActivity instanceof TabMenuActivity){
        	((TabMenuActivity) getActivity()).customizedActionBarHide();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.gift_card_layout, null);
		
		ivClose = (ImageView)mainView.findViewById(R.id.iv_close_button);
		ivClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.e("", "click Close Button point card");
				getActivity().getSupportFragmentManager().popBackStack();
				
			}
		});
		
		ivCode=(ImageView)mainView.findViewById(R.id.iv_code);
		ivBackground=(ImageView)mainView.findViewById(R.id.iv_gift_background_image);
		Bitmap bmp=null;
		// An empty id is replaced by a placeholder string, so the encoders below never receive an
		// empty string.
		if(strId.equalsIgnoreCase(""))
			strId="error-no-id-found";
		Log.e("", "input="+strId);
		switch(iIdentificationMethod){
			case BARCODE:
				// Barcodes are drawn at 200 by 100 pixels, and QR codes at a square 200 by 200.
				bmp = GenerateBarcode.getBarcodeBitmap(strId, 200, 100);
			    ivCode.setImageBitmap(bmp);
			    ivCode.setVisibility(View.VISIBLE);
				break;
			case QR_CODE:
				bmp = GenerateBarcode.getQRCodeBitmap(strId, 200, 200);
			    ivCode.setImageBitmap(bmp);
			    ivCode.setVisibility(View.VISIBLE);
				break;
		}
		ImageLoader downloader = new ImageLoader(getActivity());
		downloader.displayImage(ivBackground, strBackgroundLink, R.drawable.empty,1080);

		
		
		return mainView;
	}
	
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
