/*
 * Plain data holder for one coupon: code, discount, validity dates kept as strings, minimum total,
 * and limits on total and per-customer uses.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class Coupon {
	public String code;
	public String id;
	public String name;
	public float discount;
	public String dateStart;
	public String dateEnd;
	public int minTotal;
	public int maxTotalUses;
	public String companyId;
	public int couponType;
	public String dateAdded;
	public boolean enabled;
	public boolean freeShipping;
	public int maxCustomerUses;
	public String integrationId;
	public boolean logged;
}
