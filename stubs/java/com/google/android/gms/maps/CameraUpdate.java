package com.google.android.gms.maps;

// Stand-in for Play services' CameraUpdate: the target and zoom a camera move goes to.

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
