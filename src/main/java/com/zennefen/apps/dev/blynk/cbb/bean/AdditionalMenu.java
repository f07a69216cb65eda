/*
 * Holds one extra menu entry: caption, url, action, icon url and a linked Promotion.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class AdditionalMenu {
	public String menuItemCaption;
	public String url;
	public String action;
	public String iconUrl;
	public Promotion promo;
}
