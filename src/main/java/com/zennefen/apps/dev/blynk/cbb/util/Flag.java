/*
 * Defines shared string constants used as keys and tags elsewhere in the app, a few int flags, and
 * enums that map server or preference codes (ints or strings) to typed constants. Each enum stores
 * its code in a private field. Its static lookup scans values() for a matching code, comparing
 * strings case-insensitively. An unmatched code either yields a fixed fallback constant or throws
 * IllegalArgumentException, depending on the enum, so callers must know which behaviour applies.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

public class Flag
{
	public static final String STORE = "STORE";
	public static final String PRODUCT = "Product";
	public static final String ORDER = "ORDER";
	public static final String AFTER_ZOOM = "AFTER ZOOM";
	public static final String SEARCH_ACTIVITY = "SEARCH";
	public static final String MOBILE_TAG = "MOBILE HOME TILE";
	public static final String GEOFENCE = "GEOFENCE";
	public static final String CATEGORY_STORE = "CATEGORY_STORE";
	public static final String FLOOR_STORE = "FLOOR_STORE";
	public static final String PAYPAL = "PAYPAL";
	public static final String IPAY88 = "IPAY88";
	public static final String TWITTER = "Twitter";
	public static final String FACEBOOK = "Facebook";
	public static final String SLEEK_LOGIN = "Sleek Login";
	public static final String SLEEK_ACTIVITY = "Sleek Activity";
	public static final String FORCE_SIGNIN = "FORCE SIGNIN";
	public static final String APP_CONFIG = "App Config";
	public static final String LIST_SHOPPING_CART = "List shopping cart";
	public static final String LOGIN_USER = "Login User";
	public static final String SHOPPING_CART_HELPER = "Shopping cart helper";
	public static final String SLIDING_ACTIVITY = "SLIDING";
	public static final String TAB_ACTIVITY = "TAB";
	public static final String ORIGIN_ACTIVITY = "Origin Activity";
	public static final String CATEGORY = "Category";

	public static final String PREF_NAME = "Blynk preference";
	public static final String COMPANY_ID = "Company ID";
	public static final String USER = "User";
	public static final String PREF_FACEBOOKID = "FACEBOOKID";
	public static final String PREF_FBTOKEN = "FACEBOOK_TOKEN";
	public static final String PREF_FBEXPIRES = "FACEBOOK_EXPIRES";
	public static final String PREF_TWITTER_TOKEN = "TWITTER_TOKEN";
	public static final String PREF_TWITTER_SECRET = "TWITTER_SECRET";
	public static final String PRODUCT_DETAIL = "Product Detail";
	public static final String COLUMN_SPLIT_ONE = "1 column (Split panel)";
	public static final String BLURRED_IMG_PATH = "blurred_image.png";
	public static final String ORDER_TIME = "Order Time";
	public static final String IMAGE_WIDTH = "Image Width";
	public static final String IMAGE_HEIGHT = "Image Height";
	
	/**
	 * These int values are declared without final, so they are mutable static state. HEADER_ONE,
	 * MOBILE_HOME_TILE_FRAGMENT and OUTLET_FINDER_FRAGMENT all start equal at 0.
	 */
	public static int NONE = 100;
	
	public static int TRUE = 1;
	public static int FALSE = 0;
	
	public static int HEADER_ONE = 0;
 	public static int HEADER_TWO = 1;
 	public static int MOBILE_HOME_TILE_FRAGMENT = 0;
 	public static int OUTLET_FINDER_FRAGMENT = 0;
 	
 	/**
 	 * Theme codes are not contiguous (BLACK is 99, SLEEK is 100), so lookup must match the stored
 	 * code and cannot use ordinal().
 	 */
 	public enum Theme {
 		DEFAULT(0),
 		WHITE(1),
 		BLUE(2),
 		RED(3),
 		GREEN(4),
 		PINK(5),
 		PURPLE(6),
 		BLACK(99),
 		SLEEK(100);
		
		private int theme;
		
		private Theme(int theme) {
			this.theme = theme;
		}
		
		/**
		 * Linear scan by code: getTheme(99) returns BLACK, while an unknown code such as 7 falls
		 * through to DEFAULT instead of failing.
		 */
		public static Theme getTheme(int choosenTheme) {
			for(Theme t : Theme.values()) {
				if(t.theme == choosenTheme)
					return t;
			}
			return Theme.DEFAULT;
		}
		
	}
 	
 	public enum MenuType {
 		SLIDING(0),
 		TAB(1),
 		BLACK(99);
 		
 		private int menu;
 		
 		private MenuType(int menu) {
 			this.menu =  menu;
 		}
 		
 		/**
 		 * getMenu(1) returns TAB; any code other than 0, 1 or 99 falls back to SLIDING.
 		 */
 		public static MenuType getMenu(int choosenMenu) {
			for(MenuType m : MenuType.values()) {
				if(m.menu == choosenMenu)
					return m;
			}
			return MenuType.SLIDING;
		}
 	}
 	public enum ButtonTheme {
 		DEFAULT(""),
 		MAGENTO("baaef34b-ad43-4628-b593-80dcdf0e6ee4");
 		
 		private String optionColor;
 		
 		private ButtonTheme(String optionColor) {
 			this.optionColor = optionColor;
 		}
 		
 		public String getOptionColor() {
			return optionColor;
		}
 		
 		/**
 		 * Comparison ignores case, and a null or unmatched opt returns DEFAULT because
 		 * equalsIgnoreCase(null) is false.
 		 */
 		public static ButtonTheme getButtonTheme(String opt) {
			for(ButtonTheme o : values()) {
				if (o.optionColor.equalsIgnoreCase(opt) ) {
					return o;
				}
			}
			return DEFAULT;
		}
 		
 	}
 	
 	public enum LayoutPageStyle {
 		  VERTICAL("Vertical"),
		  COMPACT("Compact");
 		
 		private String  style;
 		  
 		  private LayoutPageStyle(String style) {
 			  this.style = style;
 		  }
 		  
 		  public String getStyle() {
 			return style;
 		}
 		  
 		  /**
 		   * Case-insensitive match, so "compact" gives COMPACT; null or unknown styles give
 		   * VERTICAL.
 		   */
 		  public static LayoutPageStyle getLayoutStyle(String signInStyle) {
				for (LayoutPageStyle c : values()) {
					if (c.style.equalsIgnoreCase(signInStyle)) {
						return c;
					}
				}
				return VERTICAL;
			}
 	}
 	
 	public enum FontType {
 		VERDANA("Verdana"),
 		CANDARA("Candara"),
 		AKSIDENZ("Aksidenz"),
 		ARIAL("Arial")
 		;
 		
 		private String optionFont;
 		
 		private FontType(String optionFont) {
 			this.optionFont = optionFont;
 		}
 		
 		public String getOptionFont() {
			return optionFont;
		}
 		
 		/**
 		 * getOptionFont("arial") returns ARIAL; an unmatched or null name falls back to CANDARA
 		 * rather than to the first constant.
 		 */
 		public static FontType getOptionFont(String opt) {
			for(FontType o : values()) {
				if (o.optionFont.equalsIgnoreCase(opt) ) {
					return o;
				}
			}
			return CANDARA;
		}
 		
 	}
 	
 	public enum TemplateType
 	{
 		STANDARD("Standard"),
 		SLEEK_SIMPLE("Sleek and Simple");
 		
 		private String option;
 		
 		private TemplateType(String option){
 			this.option = option;
 		}
 		
 		public String getOption(){
 			return option;
 		}
 		
 		/**
 		 * Unlike most lookups here, there is no fallback: "sleek and simple" gives SLEEK_SIMPLE,
 		 * but null or any other string throws IllegalArgumentException, so callers must catch it
 		 * or pass a known value.
 		 */
 		public static TemplateType getTemplateType(String opt){
 			for (TemplateType tt : TemplateType.values()){
 				if (tt.option.equalsIgnoreCase(opt)){
 					return tt;
 				}
 			}
 			throw new IllegalArgumentException("Template type not found");
 		}
 	}
 	
 	public enum PaymentOptions {
 		BANK_TRANSFER("BankTransfer"),
 		CASH("CashOnPickup"),
 		IPAY("IPay88"),
 		PAYPAL("Paypal");
 		
 		private String option;
 		
 		private PaymentOptions(String option) {
			this.option = option;
		}
 		
 		public String getOption() {
			return option;
		}
 		
 		/**
 		 * Matches the stored option text ignoring case, so "paypal" gives PAYPAL; unknown or null
 		 * options default to CASH.
 		 */
 		public static PaymentOptions getPaymentOptions(String opt) {
			for(PaymentOptions o : values()) {
				if(o.option.equalsIgnoreCase(opt)) {
					return o;
				}
			}
			return CASH;
		}
 	}
 	public enum ShippingMethod
 	{
 		SHIPPING(0),
 		PICKUP(1);
 		
 		private int method;
 		
 		private ShippingMethod(int method){
 			this.method = method;
 		}
 		
 		public int getMethod() {
			return method;
		}
 		
 		/**
 		 * Only codes 0 and 1 are accepted; any other code throws IllegalArgumentException.
 		 */
 		public static ShippingMethod getShippingMethod(int choosenMethod){
 			for (ShippingMethod pt : ShippingMethod.values()){
 				if (pt.method == choosenMethod){
 					return pt;
 				}
 			}
 			throw new IllegalArgumentException("Product type not found");
 		}
 	}
 	public enum ProductType
 	{
 		PRICE_DESC(0),
 		PRICE(1);
 		
 		private int type;
 		
 		private ProductType(int type){
 			this.type = type;
 		}
 		
 		/**
 		 * Unknown codes fall back to PRICE_DESC (code 0) instead of throwing.
 		 */
 		public static ProductType getType(int choosenType){
 			for (ProductType pt : ProductType.values()){
 				if (pt.type == choosenType){
 					return pt;
 				}
 			}
 			return PRICE_DESC;
 		}
 	}
 	
 	public enum OrderStatus
 	{
 		PENDING(1),
 		PREPARING(2),
 		PICKUP(3),
 		CANCELLED(4);
 		
 		private int status;
 		
 		private OrderStatus(int status){
 			this.status = status;
 		}
 		
 		public int getStatus() {
			return status;
		}
 		
 		/**
 		 * Status codes start at 1, so 0 or anything above 4 throws IllegalArgumentException.
 		 */
 		public static OrderStatus getOrderStatus(int choosenStatus){
 			for (OrderStatus pt : OrderStatus.values()){
 				if (pt.status == choosenStatus){
 					return pt;
 				}
 			}
 			throw new IllegalArgumentException("Product type not found");
 		}
 	}
 	public enum DiscountType
 	{
 		PERCENTAGE(0),
 		LESS_AMOUNT(1);
 		
 		private int type;
 		
 		private DiscountType(int type){
 			this.type = type;
 		}
 		
 		/**
 		 * Only 0 (PERCENTAGE) and 1 (LESS_AMOUNT) resolve; other codes throw.
 		 */
 		public static DiscountType getType(int choosenType){
 			for (DiscountType dt : DiscountType.values()){
 				if (dt.type == choosenType){
 					return dt;
 				}
 			}
 			throw new IllegalArgumentException("Discount type not found");
 		}
 	}
}
