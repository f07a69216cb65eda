/*
 * Shows a loyalty redemption web form in a WebView, passing the stored user's id in the URL. It
 * also sets the action bar title for whichever of the two host activity types contains it.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class LoyaltyRedemptionFragment extends Fragment {
	private View mainView;
	private WebView webview;
	private String userId;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.general_webview, container, false);

		activity = getActivity();
		userId = Util.getUserFromPreference(activity).id;

		// userId is appended as is and becomes the value of the final Cust query parameter.
		String url = "https://forms.example/portal/login.aspx?Cred=YOUR_CREDENTIALS&CustomRedirect=FillForm.aspx%3FMobile%3D1%26a%3DYOUR_FORM_ID%26FT%3D1%26ListID%3DYOUR_LIST_ID%26NoFrm%3D1%26Cust="
				+ userId;

		webview = (WebView) mainView.findViewById(R.id.screen_webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Built-in zoom controls let the user zoom the loaded form.
		webSettings.setBuiltInZoomControls(true);

		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// opening an external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);

		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) activity)
					.customizedActionBarTitleAndSlideInMenu("Loyalty Redemption");
		} else if (activity instanceof TabMenuActivity) {
			((TabMenuActivity) activity).customizedActionBarTitleAndBack(
					"Loyalty Redemption", "Back");
		}

		AppConfig config = Util.getConfigFromPreference(getActivity());
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView,
				config);

		return mainView;
	}
}
