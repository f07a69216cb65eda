/*
 * Plain data holder for one iPay88 merchant setup: currency, country, merchant code and key, and
 * timestamps.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class Ipay88 {
	public String id;
	public String currencyCode;
	public String countryCode;
	public String merchantCode;
	public String merchantKey;
	public String createdOn;
	public String updatedOn;
}
