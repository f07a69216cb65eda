/*
 * Holds one map marker: LatLng position, zoom level, title and bitmap image.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public class MapPosition {
	public LatLng position;
	public float zoomSize;
	public String title;
	public Bitmap imageResource;
}
