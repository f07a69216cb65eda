package com.google.android.gms.maps.model;

// Stand-in for Play services' BitmapDescriptor: a marker icon.

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
