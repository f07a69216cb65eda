/*
 * Chrome client for the main payment WebView. It mirrors load progress to the activity, shows
 * JavaScript alerts as native dialogs and opens new windows as child WebViews added inside the
 * main one. onCreateWindow appends each child, and onCloseWindow removes the last child.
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

import com.ipay.IpayAcitivity;

public class IpayChromeClient extends WebChromeClient {
    final IpayAcitivity ipayActivity;
    private final Activity activity;
    private final WebView webView;

    public IpayChromeClient(IpayAcitivity activity, Activity context, WebView webView) {
        super();
        this.ipayActivity = activity;
        this.activity = context;
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // WebView reports 0–100 while Activity.setProgress expects 0–10000; for example, 45
        // becomes 4500.
        activity.setProgress(newProgress * 100);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new AlertListener(this, result))
                .setCancelable(false).create().show();
        // Returning true marks the alert as handled here. The page stays blocked until
        // AlertListener confirms, and the dialog cannot be cancelled, so pressing OK is the only
        // way out.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView childView = new WebView(activity);
        childView.setInitialScale(0);
        childView.setId(2);
        childView.getSettings().setJavaScriptEnabled(true);
        childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        childView.getSettings().setSupportMultipleWindows(true);
        childView.setWebChromeClient(new NestedChromeClient(this, activity, childView, webView));
        childView.setWebViewClient(new WebViewClient());
        childView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.addView(childView);
        // The transport in resultMsg is how WebView receives the new window, and sending the
        // message afterwards hands childView to the page that asked for it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        childView.requestFocus(View.FOCUS_DOWN);
        childView.setOnTouchListener(new PopupTouchListener(this));
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Removes the newest child whichever window closed, relying on the last popup created
        // being the last one added.
        webView.removeViewAt(webView.getChildCount() - 1);
    }

}
