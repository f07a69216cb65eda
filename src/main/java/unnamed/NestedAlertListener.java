/*
 * OK-button handler for NestedChromeClient's JavaScript alert dialog. Confirming the JsResult
 * releases the popup page's script waiting on that alert.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class NestedAlertListener implements DialogInterface.OnClickListener {
    final NestedChromeClient client;
    private final JsResult result;

    NestedAlertListener(NestedChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
