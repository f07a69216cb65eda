/*
 * Broadcast receiver that logs the extras bundle of each intent it gets and logs again when the
 * intent carries an is_notiphi string extra; it takes no other action.
 */
package com.zennefen.apps.dev.blynk.cbb.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DynamicNotificationReceiver extends BroadcastReceiver {

    final String TAG = DynamicNotificationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intentData) {
        Bundle bun = intentData.getExtras();
        Log.e(TAG, "bun=" + bun);
        if (intentData.getStringExtra("is_notiphi") != null) {
            Log.e(TAG, "Bundle contains is_notiphi.");
        }
    }
}
