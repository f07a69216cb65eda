/*
 * Plain data holder for one iPay88 payment result, with every field kept as a string.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class Ipay88Response {
	public String remark;
	public String authCode;
	public String transId;
	public String refNo;
	public String amount;
}
