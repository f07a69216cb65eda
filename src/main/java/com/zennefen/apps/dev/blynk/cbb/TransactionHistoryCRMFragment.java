/*
 * Loads the signed-in user's transaction history page into a WebView with JavaScript and zoom
 * controls enabled, then sets the host activity's action bar title.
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

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class TransactionHistoryCRMFragment extends Fragment 
{
    private View mainView;
    private WebView webview;
    private Activity activity;
    private String userId;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	mainView = inflater.inflate(R.layout.general_webview, container, false);
    	activity = getActivity();
    	
    	// The id of the user stored in preferences identifies whose history is requested.
    	userId = Util.getUserFromPreference(activity).id;
        
        // The redirect target is percent-encoded so that its own query string passes as one
        // parameter. The user id is concatenated into its ID field without encoding.
        String url = "https://crm.example/portal/login.aspx?Cred=admin,YOUR_PASSWORD_HASH&CustomRedirect=FillForm.aspx%3FMobile%3D1%26Trn%3D1%26ID%3D" + userId + "%26a%3D" + "YOUR_APP_ID%26FT%3D1%26RO%3D1%26ListID%3DYOUR_LIST_ID%26NoFrm%3D1";
        webview = (WebView)mainView.findViewById(R.id.screen_webview);
        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url);
            
        // A sliding host gets a slide-in menu button, and a tab host gets Back instead.
        if (activity instanceof SlidingMenuActivity)
			((SlidingMenuActivity)activity).customizedActionBarTitleAndSlideInMenu("Transaction History");
		else if (activity instanceof TabMenuActivity) 
			((TabMenuActivity)activity).customizedActionBarTitleAndBack("Transaction History", "Back");
		
        return mainView;
    }

}
