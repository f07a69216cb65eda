package com.zennefen.apps.dev.blynk.cbb.slidingmenu;

import android.graphics.Bitmap;

/**
 * One row of the drawer's expandable menu: a group header, or a child with a resource icon and the
 * menu id that displayView acts on. An icon of -777 means the row shows bmp instead.
 */
public class NavDrawerItem {

	public int id;
	public String title;
	public Bitmap bmp;
	private int icon;

	/**
	 * A group header. The drawer shows only its title: headers pass icon 0, no counter and not
	 * expanded, as the list itself tracks which group is open.
	 */
	public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count, boolean isExpanded) {
		this.title = title;
		this.icon = icon;
	}

	/** A child row. */
	public NavDrawerItem(String title, int iconResId, int id) {
		this.title = title;
		this.icon = iconResId;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
