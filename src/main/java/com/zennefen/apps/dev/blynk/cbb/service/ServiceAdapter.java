/*
 * Process-wide singleton that wraps one Handler for immediate and delayed posts, and holds two
 * Boolean running flags with plain getters and setters.
 */
package com.zennefen.apps.dev.blynk.cbb.service;

import android.os.Handler;

public class ServiceAdapter {

	private static ServiceAdapter instance = new ServiceAdapter(); 
	private Boolean isBackgroundServiceRunning = false;
	private Boolean isFavoriteBackgroundServiceRunning = false;
	
	private Handler myHandler;
	
	private ServiceAdapter() {
		// new Handler() binds to the Looper of the thread that first loads this class, because
		// instance is built in the static initializer; it throws if that thread has no Looper.
		myHandler = new Handler();
	}
	
	public Boolean getIsBackgroundServiceRunning() {
		return isBackgroundServiceRunning;
	}

	public void setIsBackgroundServiceRunning(Boolean isBackgroundServiceRunning) {
		this.isBackgroundServiceRunning = isBackgroundServiceRunning;
	}

	public Boolean getIsFavoriteBackgroundServiceRunning() {
		return isFavoriteBackgroundServiceRunning;
	}

	public void setIsFavoriteBackgroundServiceRunning(Boolean isFavoriteBackgroundServiceRunning) {
		this.isFavoriteBackgroundServiceRunning = isFavoriteBackgroundServiceRunning;
	}

	public static ServiceAdapter get() {
		return instance;
	}
	
	public void post(Runnable runnable) {
		myHandler.post(runnable);
	}
	
	/**
	 * delayTime is in milliseconds; NotificationService passes 300000, which is five minutes.
	 */
	public void post(Runnable runnable, long delayTime) {
		myHandler.postDelayed(runnable, delayTime);
	}
	
}
