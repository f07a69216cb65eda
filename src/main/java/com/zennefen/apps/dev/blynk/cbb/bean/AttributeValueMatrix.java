/*
 * Plain data holder for one product variant: up to ten attribute value ids in fixed slots, plus
 * its own sku, price, balance and weight, all stored as strings, so numeric use needs parsing.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class AttributeValueMatrix {
	public String id;
	public String productId;
	public String productName;
	public String attrValueID1;
	public String attrValueID2;
	public String attrValueID3;
	public String attrValueID4;
	public String attrValueID5;
	public String attrValueID6;
	public String attrValueID7;
	public String attrValueID8;
	public String attrValueID9;
	public String attrValueID10;
	public String sku;
	public String price;
	public String createdBy;
	public String dateCreated;
	public String description;
	public String balance;
	public String app;
	public String weight;
}
