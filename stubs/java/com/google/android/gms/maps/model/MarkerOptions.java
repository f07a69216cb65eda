/*
 * Three options, no getters, unlike Maps' MarkerOptions.
 */
package com.google.android.gms.maps.model;

// Stand-in for Play services' MarkerOptions.
public final class MarkerOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
