/*
 * Plain data holder for a member's points with one brand, plus the name, icon and points
 * requirement of the current level and of the next one.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class BrandLoyaltyPoint {
	public String brandCode;
	public String brandName;
	public String brand;
	public String brandLogoMobileWalletUrl;
	public int points;
	public String nextLevelName;
	public String nextLevelIconLink;
	public int nextLevelPointReq;
	public String currLevelName;
	public String currLevelIconLink;
	public int currLevelPointReq;
}
