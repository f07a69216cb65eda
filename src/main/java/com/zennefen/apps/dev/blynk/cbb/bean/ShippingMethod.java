/*
 * Describes one shipping method as public string fields. The validity start and end stay as raw
 * strings; nothing here parses or compares them as dates.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class ShippingMethod
{
	/**
	 * ShippingMethod
	 */
	public String id;
	public String methodIconUrl;
	public String shippingType;
	public String varyingFactor;
	public String methodName;
	public String validityStart;
	public String validityEnd;
	public String createdBy;
	public String dateCreated;
	public String app;

	public ShippingMethod() {}
	
}
