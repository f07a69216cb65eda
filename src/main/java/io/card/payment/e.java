/*
 * When run, clears one window flag, adds another and starts DataEntryActivity for a result on the
 * stored activity. If f is set, recycle() is first called on the static CardIOActivity.a unless it
 * is already recycled, and f.a() replaces it. If i is set, it is attached under
 * "io.card.payment.scanResult" before the activity's own extras are copied in.
 */
package io.card.payment;

import android.content.Intent;

final class e implements Runnable {

    private CardIOActivity a;

    e(CardIOActivity activity1) {
        a = activity1;
    }

    @Override
    public final void run() {
        a.getWindow().clearFlags(1024);
        a.getWindow().addFlags(512);
        Intent intent = new Intent(a, DataEntryActivity.class);
        if (a.f != null) {
            a.f.b();
            if (CardIOActivity.a != null && !CardIOActivity.a.isRecycled()) {
                CardIOActivity.a.recycle();
            }
            CardIOActivity.a = a.f.a();
        }
        if (a.i != null) {
            intent.putExtra("io.card.payment.scanResult", a.i);
            CardIOActivity.access$3800(a);
        }
        intent.putExtras(a.getIntent());
        intent.addFlags(0x40810000);
        a.startActivityForResult(intent, CardIOActivity.access$3900());
    }

}
