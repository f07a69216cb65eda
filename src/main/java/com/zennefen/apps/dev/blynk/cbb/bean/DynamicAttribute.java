/*
 * Plain data holder for one selectable attribute value, its image and whether it is the default.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class DynamicAttribute {
	public String id;
	public String attributeId;
	public String valueLabel;
	public String imageUrl;
	public boolean isDefault;
}
