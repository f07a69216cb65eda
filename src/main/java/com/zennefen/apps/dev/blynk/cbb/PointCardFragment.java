/*
 * Shows a full-screen membership card built from the fragment's arguments: a background image URL,
 * a member ID and an identification method name. onCreate reads these and maps the method name to
 * a barcode or QR mode while hiding the host's menu chrome. onCreateView then shows the ID text,
 * reveals the code image or loads a QR image from a chart URL, and loads the background image
 * separately. The close button pops the back stack.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class PointCardFragment extends Fragment{

	ImageView ivBackground,ivClose,ivCode;
	TextView tvMemberId;
	View mainView;
	
	/**
	 * Defaults are overwritten in onCreate; -1 means neither known method, so the switch shows no
	 * code.
	 */
	private String strBackgroundLink = "";
	private String strId = "N/A";
	private int iIdentificationMethod = -1;
	final int BARCODE = 0;
	final int QR_CODE = 1;
	
	//bundle key
	public static final String BACKGROUND_LINK = "background image link";
	public static final String ID = "id";
	public static final String IDENTIFICATION_METHOD = "identification method"; 
	
	public void onCreate(Bundle b){
		super.onCreate(b);
		
		// Arguments must be present with IDENTIFICATION_METHOD set, since method is dereferenced
		// without a null check.
		Bundle data = getArguments();
		
		strBackgroundLink = data.getString(BACKGROUND_LINK);
		strId = data.getString(ID);
		String method = data.getString(IDENTIFICATION_METHOD);
		
		// Comparison ignores case, so "barcode" maps to 0 and "qr" to 1; any other value keeps -1.
		if(method.equalsIgnoreCase("Barcode")){
			iIdentificationMethod = BARCODE;
		} else if(method.equalsIgnoreCase("QR")){
			iIdentificationMethod = QR_CODE;
		}
		
		// A TabMenuActivity host takes this first branch and only has its tab menu hidden; a
		// SlidingMenuActivity host has its action bar hidden.
		if(getActivity() instanceof TabMenuActivity){
			Util.hideTabMenu(getActivity());
		}else if(getActivity() instanceof SlidingMenuActivity ){
			((SlidingMenuActivity)getActivity()).customizedActionBarHide();
		}else if(getActivity() instanceof TabMenuActivity ){
			((TabMenuActivity)getActivity()).customizedActionBarHide();
		}
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		super.onCreateView(inflater, container, b);
		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root view.
		mainView = inflater.inflate(R.layout.point_card_layout,null);
		
		ivClose =  (ImageView)mainView.findViewById(R.id.iv_close_button);
		
		ivClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("","click Close Button point card");
				// Popping the back stack returns to the screen that opened this card.
				getActivity().getSupportFragmentManager().popBackStack();
				
			}
		});
		
		ivCode =  (ImageView)mainView.findViewById(R.id.iv_code);
		tvMemberId = (TextView) mainView.findViewById(R.id.tv_member_id);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"candara.ttf");
		tvMemberId.setTypeface(tf,Typeface.BOLD);
		// For an ID of A123 the label reads "Membership ID : A123".
		tvMemberId.setText("Membership ID : "+strId);
		
		ivBackground =   (ImageView)mainView.findViewById(R.id.iv_point_background_image);
		
		switch(iIdentificationMethod){
		    case BARCODE: 
		    	ivCode.setVisibility(View.VISIBLE);
				break;
		    case QR_CODE:
				String strBaseLink = "https://chart.googleapis.com/chart?";
				String strQRSize = "chs=450x450";
				String strQRType = "cht=qr";
				String strQRMessage = "chl=" + strId;
				String strQRMessageEncoding = "choe=UTF-8";
				
				String strQRFinalLink = strBaseLink+strQRSize + "&" + strQRType + "&" + strQRMessage + "&" + strQRMessageEncoding;

				ImageLoader loadQr = new ImageLoader();
				loadQr.setListener(new ImageLoader.OnDoneLoadImageListener() {
					
					@Override
					public void update(Bitmap bmp) {
						// The code image and ID text become visible only once the QR bitmap
						// arrives.
						ivCode.setImageBitmap(bmp);
						ivCode.setVisibility(View.VISIBLE);
						tvMemberId.setVisibility(View.VISIBLE);
					}
				});
				loadQr.execute(strQRFinalLink);
				
				break;
		}
		
		// The background loads in every mode, independently of the QR request.
		ImageLoader loader = new ImageLoader();
		loader.setListener(new ImageLoader.OnDoneLoadImageListener() {
			
			@Override
			public void update(Bitmap bmp) {
				ivBackground.setImageBitmap(bmp);
			}
		});
		loader.execute(strBackgroundLink);
		
		return mainView;
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
}
