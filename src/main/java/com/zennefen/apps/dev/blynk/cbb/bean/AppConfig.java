/*
 * Plain data holder for an app's configuration: branding images and colours, layout and theme
 * choices, currency, push settings and switches for features such as sign-in, wallet, loyalty,
 * beacons and commerce. It has no logic; its public fields are read and written directly.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class AppConfig {
	public String id;
	public String companyName;
	public String companyId;
	public String appName;
	public boolean isActive;
	public String deliveryMethodFooter;
	/**
	 * Int settings such as this one default to 0, and boolean switches to false, when never
	 * assigned, so an unset switch reads as false.
	 */
	public int showShippingSelector;
	public int menuType;
	public String navIconBgColor;
	public String currencyCode;
	public String currencySymbol;
	public String loginBannerImage;
	public String meBannerImage;
	public String buttonTheme;
	public String primaryButtonColor;
	public String secondaryButtonColor;
	public boolean forceSignIn;
	public boolean geofencePromoDisabled;
	public boolean outletFinderDisable;
	public String myButtonImage;
	/**
	 * The button positions are boxed Float, unlike the other numeric fields, so they stay null
	 * when never set and must be checked before unboxing.
	 */
	public Float myButtonX;
	public Float myButtonY;
	public String startButtonImage;
	public Float startButtonX;
	public Float startButtonY;
	public String appFont;
	public String iosAppId;
	public String pushEndPoint;
	public String pushRestAPIKey;
	public String pushAppKey;
	public String pushClientKey;
	public int productImageHeight;
	public int productThumbnailHeight;
	public String selectDeliveryBannerURL;
	public String scanQRCodeBannerUrl;
	public boolean hideCatThumbnail;
	public boolean hidePrice;
	public String productPagesBgColor;
	public String productImagesBgColor;
	public String productlayoutStyle;
	public String logoImage;
	public String blurBackgroundImage;
	public String continueShopping;
	public String layoutPageStyle;
	public String receiptBanner;
	public String receiptBannerImage;
	public String meBanner;
	public String loginBanner;
	public boolean isCRMOnly;
	public boolean displayBrandNamesOnly;
	public String address1;
	public String address2;
	public boolean storeDirectoryEnabled;
	public String genericLogoImage;
	public String soldOutLogoImage;
	public String postalCode;
	public int productThumbType;
	public String soldOutLogo;
	public int themeSelector;
	public String templateType;
	public String windowTitleLogoImage;
	public String startBackgroundImage;
	public int theme;
	public String UIStyle;
	public String GeneralAlignment;
	public String windowsTitleBgColor;
	public String windowsTitleFgColor;
	public String outletFinderPinImageURL;
	public boolean augmentedRealityEnabled;
	public boolean appointmentsEnabled;
	public boolean disableCommerce;
	public boolean scanQREnabled;
	public boolean signInEnabled;
	public boolean mobileWalletEnabled;
	public boolean loyaltyCardEnabled;
	public boolean giftCardEnabled;
	public boolean beaconEnabled;
	public boolean pointBasedLoyaltyEnabled;
	public boolean showLogoInTopBanner;
	public boolean pushEnabled;
	public boolean stockEnabled;
	public boolean wishlistEnabled;
	/**
	 * Dates are kept as strings, so any parsing is left to the code that reads them.
	 */
	public String dateCreated;
	public String createdBy;
}
