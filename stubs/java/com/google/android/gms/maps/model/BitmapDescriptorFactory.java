package com.google.android.gms.maps.model;

// Stand-in for Play services' BitmapDescriptorFactory.

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/**
	 * This works before any map exists here; Play services throws until maps are initialized.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
