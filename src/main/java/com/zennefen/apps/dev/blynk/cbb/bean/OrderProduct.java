/*
 * Plain data holder for one line of an order: product, chosen attribute values, quantity, unit
 * price and line total.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.List;

public class OrderProduct {
	public String id;
	public String orderId;
	public List<String> attributeValues;
	public int sequence;
	public String name;
	public String productId;
	public String attributes;
	public int quantity;
	public float total;
	public float price;
	public String imageUrl;
}
