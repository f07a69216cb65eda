/*
 * Plain data holder for one membership level of a brand: its name, icon, points needed and brand
 * logos, with each image given both as a stored value and as a url.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class MemberLevel {
	public String id;
	public String brand;
	public String brandName;
	public String brandLogo;
	public String name;
	public String levelIcon;
	public String createdBy;
	public String dateCreated;
	public String id1;
	public String app;
	public String app1;
	public int pointsRequirement;
	public String dateCreated1;
	public String createdBy1;
	public String brandLogoMobileWallet;
	public String brandCode;
	public String levelIconUrl;
	public String brandLogoUrl;
	public String brandLogoMobileWalletUrl;
}
