/*
 * Web client for the payment WebView. It shows a short toast with the error description when a
 * page fails to load, and it cancels any load whose SSL certificate fails validation.
 */
package unnamed;

import android.app.Activity;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ipay.IpayAcitivity;

public class IpayWebViewClient extends WebViewClient {
    final IpayAcitivity ipayActivity;
    private final Activity activity;

    public IpayWebViewClient(IpayAcitivity activity, Activity context) {
        super();
        this.ipayActivity = activity;
        this.activity = context;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Refuse pages whose certificate fails validation
        handler.cancel();
    }
}
