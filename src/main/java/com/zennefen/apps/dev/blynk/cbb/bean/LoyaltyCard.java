/*
 * Plain data holder for one loyalty card definition: its design images, stamp and gift card
 * settings and a voucher, plus string constants naming card types and identification methods.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class LoyaltyCard {
	public String id;
	public String app;
	public String loyaltyProgram;
	public String cardName;
	public String description;
	public String remarks;
	public String dateCreated;
	public String createdBy;
	public int maximumGiftCards;
	public String cardType;
	public String totalStamps;
	public float spendPerStamp;
	public int giftCardAmount;
	public String stampImage;
	public int expiry;
	public String identificationMethod;
	public String cardBackgroundImage;
	public String cardThumbnailImage;
	public String stampImageUrl;
	public String cardBackgroundImageUrl;
	public String cardThumbnailImageUrl;

	public String voucher;
	public String voucherNo;

	/**
	 * Card type and identification method names as string constants; being strings, they must be
	 * compared with equals, not ==.
	 */
	public static final String TYPE_VOUCHER = "Voucher";
	public static final String TYPE_GIFT_CARD = "Gift Card";
	public static final String TYPE_STAMP_CARD = "Stamp Card";
	public static final String TYPE_POINT_CARD = "Point-based Member Card";
	public static final String METHOD_QRCODE = "QR";
	public static final String METHOD_BARCODE = "Barcode";
}
