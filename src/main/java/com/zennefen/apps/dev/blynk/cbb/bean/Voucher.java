/*
 * Describes one voucher or loyalty card as public fields, including its validity window, usage
 * flags and stamp-card settings.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class Voucher
{
	public String id;
	public String id1;
	public String remarks;
	public String dateCreated;
	public String createdBy;
	public boolean active;
	public boolean used;
	public String description;
	public String dateCreated1;
	public String createdBy1;
	public String voucherNo;
	public String app;
	/**
	 * expiry is an int, while the validity start and end are kept as unparsed strings.
	 */
	public int expiry;
	public String app1;
	public String voucher;
	public String validityStart;
	public String validityEnd;
	public String loyaltyProgram;
	public String customer;
	public String identificationMethod;
	
	/**
	 * The gift card and stamp counts are strings here, while giftcardAmount is an int. Callers
	 * must convert the strings before doing any arithmetic.
	 */
	public String maximumGiftCards;
	public String spendPerStamp;
	public int giftcardAmount;
	public String totalStamps;
	public String stampImage;
	public String stampImageUrl;
	public String cardType;
	public String cardName;
	
	public String cardBackgroundImageUrl;
	public String cardThumbnailImageUrl;
	public String cardBackgroundImage;
	public String cardThumbnailImage;
	public String walletCard;
}
