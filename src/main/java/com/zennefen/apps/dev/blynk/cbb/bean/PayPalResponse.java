/*
 * Plain data holder for one PayPal payment response, with every field kept as a string.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class PayPalResponse {
	public String responseType;
	public String id;
	public String state;
	public String createTime;
	public String intent;
	public String paypalSdkVersion;
	public String platform;
	public String environment;
	public String productName;
}
