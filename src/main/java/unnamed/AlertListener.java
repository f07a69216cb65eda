/*
 * OK-button handler for IpayChromeClient's JavaScript alert dialog. Confirming the JsResult
 * releases the page script waiting on that alert.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class AlertListener implements DialogInterface.OnClickListener {
    final IpayChromeClient client;
    private final JsResult result;

    AlertListener(IpayChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
