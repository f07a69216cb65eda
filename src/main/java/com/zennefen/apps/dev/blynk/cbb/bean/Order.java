/*
 * Plain data holder for one order: the products bought, status, shipping method and total,
 * customer contact, separate shipping and billing addresses, payment method, and a latitude and
 * longitude. It has no logic.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.List;

public class Order {
	public String companyId;
	/**
	 * Holds Product objects, which carry their own quantity and total fields.
	 */
	public List<Product> products;
	public int status;
	public String updatedOn;
	public int shippingMethod;
	public double total;
	public String customerId;
	public String invoiceNo;
	public String invoicePrefix;
	public String shippingAddress1;
	public String shippingAddress2;
	public String shippingCity;
	public String shippingState;
	public String shippingCountry;
	public String shippingPostCode;
	public String billingLastName;
	public String email;
	public String createdOn;
	public String billingAddressOne;
	public String billingAddressTwo;
	public String billingCity;
	public String billingState;
	public String billingCountry;
	public String billingPostCode;
	public String shippingFirstName;
	public String shippingLastName;
	public String billingFirstName;
	public String paymentCode;
	public String paymentMethod;
	public double longitude;
	public double latitude;
	public String orderId;
	public String firstname;
	public String lastname;
	public String telephone;
	public String comment;
	public String shippingCode;
}
