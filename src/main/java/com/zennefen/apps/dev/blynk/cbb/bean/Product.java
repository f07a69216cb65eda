/*
 * Plain data holder for one product, also used for the products inside an Order, ordered by name
 * and copyable through clone.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.Map;

public class Product implements Comparable<Product> {
	public String id;
	public String productId;
	public String orderId;
	public String brand;
	public String name;
	public String sku;
	public double price;
	public float balance;
	public float weight;
	public int total;
	public String description;
	public String primaryImageUrl;
	public String attributes;

	public Map<String,SelectedProductAttributes> mapAttributes;

	public boolean allowDelivery;
	public boolean allowPickup;
	public String attributeSetId;
	public String actionName;
	public boolean isActive;
	public boolean isSearchable;


	public String priceSetId;

	public int quantity;

	public String shippingSetId;
	public String tags;

	/**
	 * Orders by name with String.compareTo, which is case-sensitive, so "Zebra" sorts before
	 * "apple"; name must be non-null.
	 */
	@Override
	public int compareTo(Product another) {
		return this.name.compareTo(another.name);
	}

	/**
	 * Builds a new Product field by field instead of calling super.clone, so no Cloneable is
	 * needed. Strings are shared with the source and primitives are copied; mapAttributes is not
	 * set, so a copy starts with it null.
	 */
	@Override
	public Product clone(){
		Product prod = new Product();

		prod.allowDelivery = this.allowDelivery;
		prod.allowPickup = this.allowPickup;
		prod.attributeSetId = this.attributeSetId;
		prod.brand = this.brand;
		prod.description = this.description;
		prod.id = this.id;
		prod.productId = this.productId;
		prod.attributes = this.attributes;
		prod.isActive = this.isActive;
		prod.isSearchable = this.isSearchable;
		prod.name = this.name;
		prod.price = this.price;
		prod.priceSetId = this.priceSetId;
		prod.primaryImageUrl = this.primaryImageUrl;
		prod.shippingSetId = this.shippingSetId;
		prod.sku = this.sku;
		prod.tags = this.tags;

		prod.balance = this.balance;
		prod.weight = this.weight;

		prod.actionName = this.actionName;

		prod.orderId = this.orderId;
		prod.quantity = this.quantity;
		prod.total = this.total;

		return prod;
	}
}
