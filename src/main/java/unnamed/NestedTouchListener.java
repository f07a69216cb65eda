/*
 * Gives the nested popup WebView focus when it is pressed or released while unfocused. It returns
 * false, so the WebView still handles the touch itself.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class NestedTouchListener implements View.OnTouchListener {
    final NestedChromeClient client;

    NestedTouchListener(NestedChromeClient client) {
        this.client = client;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
        }
        return false;
    }
}
