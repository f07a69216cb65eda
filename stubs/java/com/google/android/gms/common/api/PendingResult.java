package com.google.android.gms.common.api;

// Stand-in for Play services' PendingResult: the stand-in calls finish at once, and the
// callback gets the result on the main thread, as the real one does.

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
