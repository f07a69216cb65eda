/*
 * Holds rotation, pivot and current and target scale for MapViewActivity.
 */
package com.zennefen.apps.dev.blynk.cbb.mapviewfeature;

import android.graphics.PointF;

class MapData { 
	public float rDeg;
	public PointF pivot;
	public float currScale;
	public float scaleTo;
}
