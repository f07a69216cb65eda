/*
 * Plain data holder for one state entry and the country it belongs to.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class CustomerState {
	public String app;
	public String createdBy;
	public String dateCreated;
	public String state;
	public String country;
}
