/*
 * Shows a web page in a WebView built in code. onCreate reads "url" and "title" from the fragment
 * arguments, and onCreateView loads that URL with JavaScript enabled and puts the title in the
 * host activity's action bar.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class MyWebViewFragment extends Fragment {

	/**
	 * Both stay empty strings when the fragment has no arguments.
	 */
	String strLink = "";
	String strTitle = "";
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
        Bundle data = getArguments();
        if (data != null)
        {
        	strLink = data.getString("url");
        	strTitle = data.getString("title");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		super.onCreateView(inflater, container, b);
		
        WebView wView = new WebView(getActivity());
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            	// When a load fails, the page is replaced with this inline HTML message in place
            	// of the WebView's own error page.
            	String html = "<html><body>" +
               		"<p>" +
               		 "Please check your internet connection and try again" +
               		"</p></body></html>";
      			view.loadData(html, "text/html", "utf-8");
            }
        });
      
        wView.getSettings().setJavaScriptEnabled(true); // enable javascript
        
        wView.loadUrl(strLink);
        Log.e("","starting my web fragment link = "+strLink);
        
        // The title is set only for these two activity types; any other host keeps its current
        // title.
        if (getActivity() instanceof SlidingMenuActivity)
        	((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndSlideInMenu(strTitle);
        else if (getActivity() instanceof TabMenuActivity)
        	((TabMenuActivity)getActivity()).customizedActionBarTitle(strTitle);
        return wView;
    }
}
