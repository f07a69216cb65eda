/*
 * Opens a link passed in the intent inside a WebView with JavaScript, DOM storage and plugins
 * enabled, and lets the page's fullscreen video take over the screen. The WebChromeClient moves
 * the video view into a fullscreen container and hides the normal content. mCustomView is the
 * shared flag that the back, key and stop handlers check to decide whether to leave fullscreen, go
 * back in page history or close the activity. The action bar is replaced by a custom view titled
 * from the intent, with a back label whose length is fitted to the title.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class ShowYoutubePageActivity extends Activity{

    private  LinearLayout mContentView;
    private  FrameLayout mCustomViewContainer;
    private  WebView mWebView;
    private  WebChromeClient mWebChromeClient;
    private  View mCustomView;
    private   WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Layout params for the fullscreen video view: wrap content, centred in the container.
     */
    FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    /**
     * link starts null and pageTitle empty; both are overwritten from the intent extras.
     */
    String link, pageTitle = "";
	AppConfig config;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_youtube_page_layout);

        Intent intent = getIntent();
		if(intent != null){
			// Callers must use the extra keys "Youtube Link" and "Page Title".
			link = intent.getStringExtra("Youtube Link");
			pageTitle = intent.getStringExtra("Page Title");
		}
		// A missing or empty link only shows a toast; setup continues.
		if(TextUtils.isEmpty(link)){
			Log.e("", "ERROR! link is empty!");
			Toast.makeText(ShowYoutubePageActivity.this, "Error! Youtube link error = "+link+"!", Toast.LENGTH_SHORT).show();
		}

		// config must be loaded before customizedActionBarTitleAndBack runs at the end of
		// onCreate.
		config = Util.getConfigFromPreference(this);
        mContentView = (LinearLayout) findViewById(R.id.linearlayout);
        mWebView = (WebView) findViewById(R.id.webView);
        mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        mWebChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // If a view is already shown, the new one is dismissed at once through its
                // callback, so only one fullscreen view exists.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                mCustomViewContainer.addView(view,COVER_SCREEN_GRAVITY_CENTER);
                mCustomView = view;
                mCustomViewCallback = callback;
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mCustomViewContainer.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // The null check makes repeated hide calls do nothing; the stored callback tells
                // the WebView that fullscreen has ended.
                if (mCustomView != null) {
                    mCustomView.setVisibility(View.GONE);
                    mCustomViewContainer.removeView(mCustomView);
                    mCustomView = null;
                    mCustomViewContainer.setVisibility(View.GONE);
                    mCustomViewCallback.onCustomViewHidden();
                    mContentView.setVisibility(View.VISIBLE);
                }
            }
        };

        // History is cleared before loading, so canGoBack starts false and the back key first acts
        // on pages visited here.
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.clearCache(true);

        WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Mixed content mode, third-party cookies and enableSlowWholeDocumentDraw need API 21 or
        // higher.
        if (currentapiVersion >= 21) {
			webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            mWebView.enableSlowWholeDocumentDraw();
        }
		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.loadUrl(link);
		
		customizedActionBarTitleAndBack(pageTitle,"Back");
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Tells the WebView the custom view is gone and drops the reference, but does not remove
		// it from the container or restore the content view.
		if(mCustomView != null){
			if(mCustomViewCallback != null){
				mCustomViewCallback.onCustomViewHidden();
			}
			mCustomView = null;
		}
	}

	/**
	 * Every navigation loads in this same WebView; returning true marks the URL as handled here.
	 */
	private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        	webview.loadUrl(url);
            return true;
        }
    }

	@Override
	public void onBackPressed() {
		Log.e("","press back");
		// Back first leaves fullscreen video; only when none is shown does the default handling
		// finish the activity.
		if(mCustomView != null){
			Log.e("","hide custom view");
			mWebChromeClient.onHideCustomView();
		}else{
			Log.e("","super back");
			super.onBackPressed();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the activity.
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("","logging key code="+keyCode);
		// Back goes to the previous web page when possible and not in fullscreen; otherwise the
		// key passes on and reaches onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && mCustomView == null) {
			Log.e("","logging key code back");
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("InflateParams")
	public void customizedActionBarTitleAndBack(String strTitle, String strBack){
		Flag.Theme theme = Flag.Theme.getTheme(config.theme);
		ActionBar actionBar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, because it becomes the action bar's custom view.
        View view = inflater.inflate(R.layout.sliding_action_menu,null);
		String fontType = Util.getFontType(config.appFont);
  		Util.applyFont(this, view, fontType);

        ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
        TextView backText = (TextView)view.findViewById(R.id.back_text);
        LinearLayout backLayout = (LinearLayout)view.findViewById(R.id.back_layout);
        RelativeLayout fragmentAction = (RelativeLayout)view.findViewById(R.id.fragment_action);
		RelativeLayout activityAction = (RelativeLayout)view.findViewById(R.id.activity_action);
		// The shared layout holds two action blocks; this screen shows the fragment-style one and
		// hides the other.
		fragmentAction.setVisibility(View.VISIBLE);
		activityAction.setVisibility(View.GONE);
        TextView titleText = (TextView)view.findViewById(R.id.title);
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        titleText.setLayoutParams(params);

        // Example: "Back" (4) plus a 22-character title gives 26, so the label becomes "Back"; a
        // 30-character title gives 34, so the label is dropped.
        int backLen = strBack.length();
        int titleLen = strTitle.length();
        int total = backLen+titleLen;

        // Shorten or drop the back label depending on the combined length of title and label
        if(total > 32){
        	strBack = "";
        }else if(total >= 25){
        	strBack = "Back";
        }
        // The Compact style uses tighter limits and runs afterwards, so it overrides the result
        // above; e.g. a total of 24 empties the label.
        if(config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
        	if(total > 20){
            	strBack = "";
            }else if(total >= 7){
            	strBack = "Back";
            }
        }
        // These company ids override both length rules: one always shows "Back" and the other
        // never shows a label.
        if(config.companyId.equalsIgnoreCase("21b2adbe-0964-4f56-b6f7-f2ba5ff9caa6")){
        	strBack = "Back";
        }else if(config.companyId.equalsIgnoreCase("1ca45c00-ac58-462a-a80c-bd99bd02d581")){
        	strBack = "";
        }
        backText.setText(strBack);
        Log.e("ShowYoutubePageAct","setting titleText with "+strTitle);
        // The title is parsed as HTML, so entities and simple tags in it are rendered.
        titleText.setText(Html.fromHtml(strTitle));
		Util.changeImageColor(backIcon, theme, ShowYoutubePageActivity.this);
		Util.changeTextColorActionBar(backText, theme, ShowYoutubePageActivity.this);
		Util.changeTitleTextColorActionBar(titleText, theme, ShowYoutubePageActivity.this);
		// The back area closes the activity directly and does not step back through web history.
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup)view,config);
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup)view,config);
		if(config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")){
		}
        actionBar.setCustomView(view);
        actionBar.show();
	}

}
