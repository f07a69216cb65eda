/*
 * Converts JSON objects from server responses into the User, Voucher, AppConfig and BeaconData
 * beans. Each static method fills a fresh bean inside one try block. getString and getBoolean
 * throw a JSONException when a key is absent or not convertible, while the optX calls substitute
 * defaults ("" for strings, 0 for ints, false for booleans unless a default is given). Any
 * exception is logged and the method returns null instead of a partly filled bean, so every caller
 * must null-check the result. The only shared state is the log TAG.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.beacon.BeaconData;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.bean.Voucher;

import org.json.JSONObject;

public class GetFromJSON {
	private static String TAG = GetFromJSON.class.getName();
	/**
	 * Every field is read with getString or getBoolean, so a missing key, or a non-boolean value
	 * in IsActive, MembershipConfirmed or IsEpitudeMember, makes the whole user null.
	 */
	public static User getUser(JSONObject userObject) {
		User user = new User();
		try{
			user.id = userObject.getString("Id");
			user.companyId = userObject.getString("CompanyId");
			user.email = userObject.getString("Email");
			user.password = userObject.getString("Password");
			user.firstName = userObject.getString("FirstName");
			user.lastName = userObject.getString("LastName");
			user.gender = userObject.getString("Gender");
			user.birthday = userObject.getString("Birthday");
			user.telephone = userObject.getString("Tel");
			user.isActive = userObject.getBoolean("IsActive");
			user.address1 = userObject.getString("Address1");
			user.address2 = userObject.getString("Address2");
			user.city = userObject.getString("City");
			user.country = userObject.getString("Country");
			user.state = userObject.getString("State");
			user.postCode = userObject.getString("PostCode");
			user.mobile = userObject.getString("Mobile");
			user.companyName = userObject.getString("CompanyName");
			user.membershipConfirmed = userObject.getBoolean("MembershipConfirmed");
			user.isEpitudeMember = userObject.getBoolean("IsEpitudeMember");
			user.externalId = userObject.getString("ExternalID");
			user.photoUrl = userObject.getString("PhotoURL");
			// Logged at error level under a separate tag, so it appears in error logs on every
			// successful parse up to this point.
			Log.e("UserLoginFragment", "Retrieved img pic="+user.photoUrl);
			user.memberId = userObject.getString("MembershipID");
		}catch(Exception e)
		{
			// Catching Exception broadly means any parse failure yields null rather than
			// propagating.
			Log.e(TAG, "e33="+e.getMessage());
			user = null;
		}
		return user;
	}

	/**
	 * Key names must match the server exactly, including spaces ("Created by", "Date created") and
	 * the numbered duplicates such as "ID1" and "Created by1".
	 */
	public static Voucher getVoucher(JSONObject obj) {
		Voucher voucher = new Voucher();
		try {
			// Only ID and Expiry use opt calls and tolerate absence; every other key here is
			// required.
			voucher.id = obj.optString("ID");
			voucher.createdBy = obj.getString("Created by");
			voucher.dateCreated = obj.getString("Date created");
			voucher.customer = obj.getString("Customer");
			voucher.voucherNo = obj.getString("VoucherNo");
			voucher.used = obj.getBoolean("Used");
			voucher.validityStart = obj.getString("ValidityStart");
			voucher.active = obj.getBoolean("Active");
			voucher.walletCard = obj.getString("WalletCard");
			voucher.customer = obj.getString("Customer");
			voucher.app = obj.getString("App");
			voucher.validityEnd = obj.getString("ValidityEnd");
			
			voucher.id1 = obj.getString("ID1");
			voucher.createdBy1 = obj.getString("Created by1");
			voucher.dateCreated1 = obj.getString("Date created1");
			voucher.app1 = obj.getString("App1");
			voucher.cardName = obj.getString("CardName");
			voucher.cardType = obj.getString("CardType");
			voucher.totalStamps = obj.getString("TotalStamps");
			voucher.spendPerStamp = obj.getString("SpendPerStamp");
			voucher.cardBackgroundImage = obj.getString("CardBackgroundImage");
			voucher.cardThumbnailImage = obj.getString("CardThumbnailImage");
			// A missing Expiry becomes 0.
			voucher.expiry = obj.optInt("Expiry");
			voucher.remarks = obj.getString("Remarks");
			voucher.identificationMethod = obj.getString("IdentificationMethod");
			voucher.cardThumbnailImageUrl = obj.getString("CardThumbnailImageURL");
			voucher.cardBackgroundImageUrl = obj.getString("CardBackgroundImageURL");
			voucher.voucher = obj.getString("Voucher");
			voucher.description = obj.getString("Description");
			voucher.loyaltyProgram = obj.getString("LoyaltyProgram");
			
		} catch (Exception e) {
			Log.e(TAG, "e76=" + e.getMessage());
			voucher = null;
		}
		return voucher;
	}
	
	/**
	 * Most settings are read with opt calls, so absent keys leave defaults: "" for strings, 0 for
	 * ints, and false for booleans. The seven color and alignment keys further down use getString,
	 * so the absence of any one of them makes the whole config null.
	 */
	public static AppConfig getAppConfig(JSONObject dataObject) {
		AppConfig config = new AppConfig();
		try{
			// Both id and companyId are taken from the same "Id" key.
			config.id = dataObject.optString("Id");
			config.beaconEnabled = dataObject.optBoolean("BeaconEnabled");
			config.blurBackgroundImage = dataObject.optString("BlurBackgroundImage");
			config.companyName = dataObject.optString("CompanyName");
			config.giftCardEnabled = dataObject.optBoolean("GiftCardEnabled");
			config.companyId = dataObject.optString("Id");
			config.logoImage = dataObject.optString("LogoImage");
			config.loyaltyCardEnabled = dataObject.optBoolean("LoyaltyCardEnabled");
			// When absent, menuType and theme become 0, which is the code of Flag.MenuType.SLIDING
			// and Flag.Theme.DEFAULT.
			config.menuType = dataObject.optInt("MenuType");
			config.myButtonImage = dataObject.optString("MyButtonImage");
			config.productThumbType = dataObject.optInt("ProductThumbType");
			config.currencyCode = dataObject.optString("CurrencyCode");
			config.currencySymbol = dataObject.optString("CurrencySymbol");
			config.startBackgroundImage = dataObject.optString("StartBackgroundImage");
			config.startButtonImage = dataObject.optString("StartButtonImage");
			config.theme = dataObject.optInt("Theme");
            config.isCRMOnly = dataObject.optBoolean("IsCRMOnly");
            config.hideCatThumbnail = dataObject.optBoolean("HideCatThumbnail");
            config.soldOutLogoImage = dataObject.optString("SoldOutLogoImage");
            config.stockEnabled = dataObject.optBoolean("StockEnabled");
            config.hidePrice = dataObject.optBoolean("HidePrice");
            config.windowTitleLogoImage = dataObject.optString("WindowTitleLogoImage");
            config.disableCommerce = dataObject.optBoolean("DisableMCommerce");
            config.outletFinderDisable = dataObject.optBoolean("OutletFinderDisabled");
            config.templateType = dataObject.optString("TemplateType");
            config.genericLogoImage = dataObject.optString("GenericLogoImage");
            config.meBanner = dataObject.optString("Me Banner");
            config.meBannerImage = dataObject.optString("MeBannerImage");
            config.loginBanner = dataObject.optString("Login Banner");
            config.loginBannerImage = dataObject.optString("LoginBannerImage");
            config.receiptBanner = dataObject.optString("Receipt Banner");
            config.receiptBannerImage = dataObject.optString("ReceiptBannerImage");
            config.displayBrandNamesOnly = dataObject.optBoolean("DisplayBrandNamesOnly");
            // Positions are read as ints and then widened to float, so a fractional JSON value is
            // truncated: 12.7 is read as 12 and stored as 12.0f.
            config.startButtonX = (float) dataObject.optInt("StartButtonX");
            config.startButtonY = (float) dataObject.optInt("StartButtonY");
            config.myButtonX = (float) dataObject.optInt("MyButtonX");
            config.myButtonY = (float) dataObject.optInt("MyButtonY");
			config.buttonTheme = dataObject.optString("ButtonTheme");
			// The explicit false matches optBoolean's own default.
			config.scanQREnabled = dataObject.optBoolean("ScanQREnabled", false);
			config.appFont = dataObject.optString("AppFont");
			config.outletFinderPinImageURL = dataObject.optString("OutletFinderPinImageURL");
			config.productThumbnailHeight = dataObject.optInt("ProductThumbnailHeight");
			config.productImageHeight = dataObject.optInt("ProductImageHeight");
			config.continueShopping = dataObject.optString("OCContinueShoppingImageURL");
			config.storeDirectoryEnabled = dataObject.optBoolean("StoreDirectoryEnabled");
			config.mobileWalletEnabled = dataObject.optBoolean("MobileWalletEnabled");
			config.forceSignIn = dataObject.optBoolean("ForceSignIn");
			config.selectDeliveryBannerURL = dataObject.optString("SelectDeliveryBannerURL");
			config.deliveryMethodFooter = dataObject.optString("DeliveryMethodFooter");
			config.showShippingSelector = dataObject.optInt("ShowShippingSelector");
			// Some keys contain spaces ("Product Layout Style", "Me Banner", "Login Banner") and
			// must match the server text exactly.
			config.productlayoutStyle = dataObject.optString("Product Layout Style");
			config.layoutPageStyle = dataObject.optString("LayoutPageStyle");
			config.scanQRCodeBannerUrl = dataObject.optString("ScanQRCodeBannerURL");
			config.augmentedRealityEnabled = dataObject.optBoolean("AugmentedRealityEnabled", false);
			
			// These seven are required: if any key is missing, getString throws and getAppConfig
			// returns null.
			config.primaryButtonColor = dataObject.getString("PrimaryButtonColor");
			config.secondaryButtonColor = dataObject.getString("SecondaryButtonColor");
			config.productPagesBgColor =dataObject.getString("ProductPagesBgColor");
			config.productImagesBgColor = dataObject.getString("ProductImagesBgColor");
			config.windowsTitleBgColor = dataObject.getString("WindowsTitleBgColor");
			config.windowsTitleFgColor = dataObject.getString("WindowsTitleFgColor");
			config.GeneralAlignment = dataObject.getString("GeneralAlignment");
		     
		    config.UIStyle = dataObject.optString("UIStyle");	
		    
		    // The explicit "" default equals optString's own default, so an absent key gives an
		    // empty string, not null.
		    config.navIconBgColor = dataObject.optString("NavIconBgColor", "");
		    config.signInEnabled = dataObject.optBoolean("SignInEnabled");
		    config.pointBasedLoyaltyEnabled = dataObject.optBoolean("PointBasedLoyalty");
		    
		    config.navIconBgColor = dataObject.optString("NavIconBgColor", "");
		    config.signInEnabled = dataObject.optBoolean("SignInEnabled");
			config.appointmentsEnabled = dataObject.optBoolean("AppointmentsEnabled", false);
			config.pushEnabled = dataObject.optBoolean("PushEnabled", false);
			// The push settings default to null rather than "", so callers can tell an absent
			// value apart from an empty one; when the key is present, its string value is
			// returned.
			config.pushAppKey = dataObject.optString("PushAppKey", null);
			config.pushClientKey = dataObject.optString("PushClientKey", null);
			config.pushRestAPIKey = dataObject.optString("PushRestAPIKey", null);
			config.pushEndPoint = dataObject.optString("PushEndPoint", null);
		}catch(Exception e)
		{
			// The log only records the exception message, so it does not identify which required
			// key failed.
			Log.e(TAG, "e161="+e.getMessage());
			config = null;
		}
		return config;
	}

	/**
	 * Only the four video position and size fields are optional, defaulting to 0; every other key
	 * is required, and any missing one makes the result null.
	 */
	public static BeaconData getBeaconData(JSONObject jObject) {
		BeaconData data = new BeaconData();
		try {
			data.id = jObject.getString("ID");
			// Key casing differs between fields ("Companyid", "Videolink", "iBeacon"), and each
			// must match the server exactly.
			data.companyId = jObject.getString("Companyid");
			data.eventName = jObject.getString("EventName");
			data.action = jObject.getString("Action");
			data.action1 = jObject.getString("Action1");
			data.actionName = jObject.getString("ActionName");
			data.actionSummary = jObject.getString("ActionSummary");
			data.app = jObject.getString("App");
			data.audioFile = jObject.getString("AudioFile");
			data.audioFileUrl = jObject.getString("AudioFileURL");
			data.videoPosX = jObject.optInt("VideoPosX", 0);
			data.videoPosY = jObject.optInt("VideoPosY", 0);
			data.videoSizeX = jObject.optInt("VideoSizeX", 0);
			data.videoSizeY = jObject.optInt("VideoSizeY", 0);
			data.videoLink = jObject.getString("Videolink");
			data.backgroundImageUrl = jObject.getString("BackgroundImageURL");
			data.validityStartDate = jObject.getString("ValidityStart");
			data.validityEndDate = jObject.getString("ValidityEnd");
			data.backgroundImage = jObject.getString("BackgroundImage");
			data.campaign = jObject.getString("Campaign");
			data.company = jObject.getString("Company");
			data.createdBy = jObject.getString("Created by");
			data.createdBy1 = jObject.getString("Created by1");
			data.dateCreated = jObject.getString("Date created");
			data.email = jObject.getString("Email");
			data.fullDescription = jObject.getString("FullDescription");
			data.htmlContent = jObject.getString("HTMLContent");
			data.iBeacon = jObject.getString("iBeacon");
			data.imageToDisplay = jObject.getString("ImageToDisplay");
			data.imageToDisplayUrl = jObject.getString("ImageToDisplayURL");
			data.linkType = jObject.getString("LinkType");
			data.linkUrl = jObject.getString("LinkURL");
			data.message = jObject.getString("Message");
			data.remarks = jObject.getString("Remarks");
			data.url = jObject.getString("URL");
			data.videoFile = jObject.getString("VideoFile");
			data.youtubeVideoUrl = jObject.getString("YoutubeVideoURL");
			data.product = jObject.getString("Product");
			data.dateCreated1 = jObject.getString("Date created1");
			data.id1 = jObject.getString("ID1");
		} catch(Exception e) {
			// The whole bean is discarded on the first failing key, even if earlier fields parsed
			// correctly.
			Log.e(TAG, "e217="+e.getMessage());
			data = null;
		}
		return data;
	}
}
