/*
 * Plain data holder for one PayPal account setup: receiver email, client id and timestamps.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class Paypal {
	public String id;
	public String receiverEmail;
	public String clientId;
	public String createdOn;
	public String updatedOn;
}
