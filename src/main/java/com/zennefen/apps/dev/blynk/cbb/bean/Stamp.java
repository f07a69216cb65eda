/*
 * Holds the display state of one stamp: whether it is applied, a text colour, and two bitmaps.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Stamp
{
	public boolean isStamped;
	public int textColor;
	public Bitmap bmpStamp;
	public Bitmap bmpHole;
	
	/**
	 * A new stamp starts unstamped with black text; both bitmaps stay null until assigned.
	 */
	public Stamp()
	{
		isStamped = false;
		textColor = Color.BLACK;
	}
	
}
