/*
 * Chrome client for a popup WebView created by IpayChromeClient. It reports progress and shows
 * alerts like its parent, and places windows the popup opens inside the popup container. popupView
 * holds only the most recent such window: onCreateWindow overwrites it, and onCloseWindow compares
 * the closing window against it to choose what to remove.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class NestedChromeClient extends WebChromeClient {
    final IpayChromeClient parentClient;
    private final Activity activity;
    private final WebView popupContainer;
    private final WebView mainWebView;
    /**
     * Only one reference is kept. If a second window opens before the first closes, the first no
     * longer matches in onCloseWindow, and closing it removes the main WebView's last child
     * instead.
     */
    WebView popupView = null;

    NestedChromeClient(IpayChromeClient parentClient, Activity context, WebView container, WebView webView) {
        super();
        this.parentClient = parentClient;
        this.activity = context;
        this.popupContainer = container;
        this.mainWebView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Scales WebView's 0–100 progress to the 0–10000 range of Activity.setProgress.
        activity.setProgress(newProgress * 100);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new NestedAlertListener(this, result))
                .setCancelable(false).create().show();
        // The popup script stays blocked until NestedAlertListener confirms, and the dialog cannot
        // be cancelled.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        popupView = new WebView(activity);
        popupView.setInitialScale(0);
        popupView.setId(3);
        popupView.getSettings().setJavaScriptEnabled(true);
        // Reusing this client means windows opened from the nested popup are also added to
        // popupContainer and overwrite popupView.
        popupView.setWebChromeClient(this);
        popupView.setWebViewClient(new WebViewClient());
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        popupContainer.addView(popupView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupView);
        popupView.requestFocus(View.FOCUS_DOWN);
        popupView.setOnTouchListener(new NestedTouchListener(this));
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // When the nested popup closes, only that view is removed. Otherwise the last child of the
        // main WebView, the popup container itself, is removed.
        if (popupView != null && window == popupView) {
            popupContainer.removeView(popupView);
            popupView = null;
        } else
            mainWebView.removeViewAt(mainWebView.getChildCount() - 1);
    }
}
