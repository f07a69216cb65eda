/*
 * Runs a countdown of whole seconds and, once start() has been called and the time runs out, calls
 * the listener's onTimeUp; the ticks do nothing.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.os.CountDownTimer;

public class SimpleTimeCounter extends CountDownTimer {


    public interface OnTimeUpListener {
        public void onTimeUp();
    }

    OnTimeUpListener lis;

    public SimpleTimeCounter(int seconds, OnTimeUpListener lis) {
        super(seconds * 1000, seconds * 1000);


        this.lis = lis;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        lis.onTimeUp();
    }
}
