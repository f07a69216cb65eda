/*
 * Listens for device orientation changes at the UI sensor rate and passes each reported angle to
 * CardIOActivity.access$3600, together with the stored activity.
 */
package io.card.payment;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class d extends OrientationEventListener {

    private CardIOActivity a;

    d(CardIOActivity activity, Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.a = activity;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        CardIOActivity.access$3600(this.a, orientation);
    }

}
