/*
 * Applies AppConfig color strings to drawables and view trees. Each AppConfig-based method returns
 * without changing anything when its config value is null, empty or the text "null" in any case.
 * Methods that color buttons or text walk child views recursively, while the background methods
 * color only the group given. getRGB turns each config string into a packed color.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;

public class ColorChanger {
	private ColorChanger() {
	}

	public static void changeActionBarIconFilter(Drawable menuIcon, AppConfig appConfig) {
		if (appConfig.navIconBgColor == null || appConfig.navIconBgColor.equalsIgnoreCase("")
				|| appConfig.navIconBgColor.equalsIgnoreCase("null")) {
			return;
		}
		// SRC_ATOP tints only the icon's opaque pixels, keeping its shape.
		menuIcon.setColorFilter(getRGB(appConfig.navIconBgColor), PorterDuff.Mode.SRC_ATOP);
	}

	private static void changeColorFilter(Drawable menuIcon, AppConfig appConfig) {
		if (appConfig.productPagesBgColor == null || appConfig.productPagesBgColor.equalsIgnoreCase("")
				|| appConfig.productPagesBgColor.equalsIgnoreCase("null")) {
			return;
		}
		menuIcon.setColorFilter(getRGB(appConfig.productPagesBgColor), PorterDuff.Mode.SRC_ATOP);
	}

	public static void changePrimaryButtonColor(ViewGroup viewGroup, AppConfig appConfig) {

		if (appConfig.primaryButtonColor == null || appConfig.primaryButtonColor.equalsIgnoreCase("")
				|| appConfig.primaryButtonColor.equalsIgnoreCase("null")) {
			return;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// CheckBox must be tested before Button, since a CheckBox is also a Button and would
			// otherwise get the background color.
			if (child instanceof CheckBox) {
				// checkboxes keep their own background
			} else if (child instanceof Button) {
				((Button) child).setBackgroundColor(getRGB(appConfig.primaryButtonColor));
			} else if (child instanceof ViewGroup) {
				// Recurses depth-first, so buttons in nested layouts are colored too.
				changePrimaryButtonColor((ViewGroup) child, appConfig);
			}
		}
	}
	
	public static void changeAllTextColor(ViewGroup viewGroup, String hexColor) {

		// Uses Color.parseColor directly, so only color strings it accepts work here; a null or
		// "r, g, b" value throws instead of being skipped.
		int color = Color.parseColor(hexColor);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// Order matters: CheckBox and Button both extend TextView, so this chain gives
			// checkboxes the color, leaves buttons alone and colors every other TextView.
			if (child instanceof CheckBox) {
				((CheckBox) child).setTextColor(color);
			} else if (child instanceof Button) {
				//do nothing
			} else if(child instanceof TextView)
			{
				((TextView) child).setTextColor(color);
			}
			else if (child instanceof ViewGroup) {

				changeAllTextColor((ViewGroup) child, hexColor);
			}
		}
	}
	

	public static void changeSecondaryButtonColor(ViewGroup viewGroup, AppConfig appConfig) {

		if (appConfig.secondaryButtonColor == null || appConfig.secondaryButtonColor.equalsIgnoreCase("")
				|| appConfig.secondaryButtonColor.equalsIgnoreCase("null")) {
			return;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// No CheckBox exclusion here, so checkboxes get the secondary background as well.
			if (child instanceof Button) {
				((Button) child).setBackgroundColor(getRGB(appConfig.secondaryButtonColor));
			} else if (child instanceof ViewGroup) {
				changeSecondaryButtonColor((ViewGroup) child, appConfig);
			}
		}
	}

	public static void changeWindowsTitleBackgroundColor(ViewGroup viewGroup, AppConfig appConfig) {
		if (appConfig.windowsTitleBgColor == null || appConfig.windowsTitleBgColor.equalsIgnoreCase("")
				|| appConfig.windowsTitleBgColor.equalsIgnoreCase("null")) {
			return;
		}
		// Colors only this group's own background, not its children.
		viewGroup.setBackgroundColor(getRGB(appConfig.windowsTitleBgColor));
	}

	public static void changeWindowsTitleForegroundColor(ViewGroup viewGroup, AppConfig appConfig) {

		if (appConfig.windowsTitleFgColor == null || appConfig.windowsTitleFgColor.equalsIgnoreCase("")
				|| appConfig.windowsTitleFgColor.equalsIgnoreCase("null")) {
			return;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// EditText extends TextView, so it has to be excluded before the TextView branch.
			if (child instanceof EditText) {
				// input fields keep their own text color
			} else if (child instanceof TextView) {
				((TextView) child).setTextColor(getRGB(appConfig.windowsTitleFgColor));
			} else if (child instanceof ViewGroup) {
				changeWindowsTitleForegroundColor((ViewGroup) child, appConfig);
			}
		}
	}

	public static void changeProductImageBackgroundColor(ViewGroup viewGroup, AppConfig appConfig) {

		if (appConfig.productImagesBgColor == null || appConfig.productImagesBgColor.equalsIgnoreCase("")
				|| appConfig.productImagesBgColor.equalsIgnoreCase("null")) {
			return;
		}
		viewGroup.setBackgroundColor(getRGB(appConfig.productImagesBgColor));
	}

	public static void changeProductPageBackgroundColor(ViewGroup viewGroup, AppConfig appConfig) {

		if (appConfig.productPagesBgColor == null || appConfig.productPagesBgColor.equalsIgnoreCase("")
				|| appConfig.productPagesBgColor.equalsIgnoreCase("null")) {
			return;
		}
		viewGroup.setBackgroundColor(getRGB(appConfig.productPagesBgColor));
	}

	/** Parses "#rrggbb"-style colors or "r, g, b" triples; returns 0 for anything else. */
	public static int getRGB(String rgb) throws IllegalArgumentException {
		int argb = 0;
		// An empty string throws StringIndexOutOfBoundsException here; the callers' empty-value
		// checks avoid that.
		if (rgb.charAt(0) == '#') {
			argb = Color.parseColor(rgb);
		} else if (rgb.indexOf(",") > -1) {
			int firstComma = rgb.indexOf(",");
			int lastComma = rgb.lastIndexOf(",");
			// A single comma cannot split three parts; with three or more commas the middle part
			// keeps a comma and parseInt throws NumberFormatException.
			if (firstComma == lastComma) {
				throw new IllegalArgumentException();
			}
			// For "10, 20, 30" the commas sit at 2 and 6, giving "10", "20" and "30", and the
			// result is fully opaque argb(255, 10, 20, 30).
			String redText = rgb.substring(0, firstComma).trim();
			String greenText = rgb.substring(firstComma + 1, lastComma).trim();
			String blueText = rgb.substring(lastComma + 1).trim();
			int red = Integer.parseInt(redText);
			int green = Integer.parseInt(greenText);
			int blue = Integer.parseInt(blueText);
			argb = Color.argb(255, red, green, blue);
		}
		return argb;
	}
}
