/*
 * Plain data holder for one country entry, with its code, display name and creation details.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class CustomerCountry {
	public String app;
	public String createdBy;
	public String dateCreated;
	public String country;
	public String id;
	public String countryName;
}
