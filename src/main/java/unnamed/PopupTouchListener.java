/*
 * Gives a child WebView of the main payment view focus when it is pressed or released while
 * unfocused. It returns false so the touch still reaches the WebView.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class PopupTouchListener implements View.OnTouchListener {
    final IpayChromeClient client;

    PopupTouchListener(IpayChromeClient client) {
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
