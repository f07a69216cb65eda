/*
 * Process-wide screen width and height, both 0 until other code assigns them.
 */
package com.zennefen.apps.dev.blynk.cbb;

public class SystemVar {

	public static int SCREEN_WIDTH = 0; 
	public static int SCREEN_HEIGHT = 0; 
}
