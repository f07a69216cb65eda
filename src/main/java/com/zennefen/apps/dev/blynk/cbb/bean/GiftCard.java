/*
 * Plain data holder for one gift or stamp card a customer holds: design images and their urls,
 * stamp settings, voucher details, value, remaining amount and a validity window. It has no logic.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class GiftCard {
	public String id;
	public String cardThumbnailImage;
	public String spendPerStamp;
	public String createdBy;
	public String dateCreated;
	public String customer;
	public String voucher;
	public String app;
	public String cardName;
	public String id1;
	public String loyaltyProgram;
	public String createdBy1;
	public String dateCreated1;
	public String totalStamps;
	public String app1;
	public String cardBackgroundImage;
	public String stampImage;
	public int expiry;
	public String identificationMethod;
	public String description;
	public String remarks;
	public String walletCard;
	public String giftCardNo;
	/**
	 * Amounts are ints, while totalStamps, spendPerStamp and maximumGiftCards are strings and need
	 * parsing before arithmetic.
	 */
	public int giftcardAmount;
	public int amountRemaining;
	public boolean active;
	public String voucherNo;
	public int giftCardValue;
	public String cardThumbnailImageUrl;
	public String maximumGiftCards;
	public String cardType;
	public boolean used;
	public String stampImageUrl;
	public String cardBackgroundImageUrl;
	public String validityStart;
	public String validityEnd;
}
