package com.npi.blureffect;

// Stand-in for the blur-effect library's helpers: only the screen width is used.

import android.app.Activity;
import android.util.DisplayMetrics;

public class ImageUtils {

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
