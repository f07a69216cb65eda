package com.google.android.gms.maps.model;

// Stand-in for Play services' Marker: a marker the stand-in map keeps.
public final class Marker {
	private final LatLng position;
	private final String title;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
