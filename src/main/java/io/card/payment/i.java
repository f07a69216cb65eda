/*
 * Ignores which dialog button was pressed and always calls CardIOActivity.access$4300 with the
 * stored activity.
 */
package io.card.payment;

import android.content.DialogInterface;

final class i implements android.content.DialogInterface.OnClickListener {

    private CardIOActivity a;

    i(CardIOActivity activity1) {
        a = activity1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which) {
        CardIOActivity.access$4300(a);
    }

}
