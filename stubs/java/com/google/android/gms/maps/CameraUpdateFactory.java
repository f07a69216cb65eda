package com.google.android.gms.maps;

// Stand-in for Play services' CameraUpdateFactory.

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	/**
	 * This works before any map exists here; Play services throws until maps are initialized.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
