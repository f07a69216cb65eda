/*
 * Turns IDs and other values into full HTTPS addresses for the backend's app service API, one
 * static method per endpoint, which callers hand to their own HTTP code. Every endpoint method
 * except getMemberCodes begins with getHost, so editing SERVER_NAME moves them together. Only
 * searchProducts and getAvailableCoupons pass a value through encodeQueryValue. Elsewhere a value
 * holding '&', '=', '#' or a space would split or cut the query, and a null argument becomes the
 * text "null" in the URL, so callers must pass plain non-null IDs. No method keeps state.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the endpoint URLs for the backend; each one is the host plus a fixed path, and most query
 * values are joined raw, without URL encoding.
 */
public class ResourceManager {

	public static final String SERVER_NAME = "www.shop-backend.example";

	/**
	 * There is no trailing slash, so login() yields the host followed directly by
	 * /appservices/api/Security/login.
	 */
	public static String getHost() {
		return "https://" + SERVER_NAME;
	}

	public static String getDescriptionByCompanyID(String companyId){
		String tmp = ResourceManager.getHost();
		// For companyId "C1" this ends in Textual/GetDescriptionByCompanyID?CompanyId=C1, with the
		// value appended as is.
		return tmp + "/appservices/api/Textual/GetDescriptionByCompanyID?CompanyId=" + companyId;
	}

	// -----------------------------------------------------
	// https
	public static String getHostHttps() {
		// Returns the same string as getHost.
		return "https://" + SERVER_NAME;
	}

	// -----------------------------------------------------
	public static String login() {
		// Builds the same URL as getSecurityLogin.
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Security/login";
	}

	public static String homeTile(String id) {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Menu/hometiles?CompanyId=" + id;
	}

	public static String getActionById(String actionId) {
		String tmp = ResourceManager.getHost();
		// actionId is a path segment, not a query value, so a '/' in it would add another path
		// level.
		return tmp + "/appservices/api/Action/GetActionByID/" + actionId;
	}

	public static String customMenuItems(String id) {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Menu/custommenuitems?CompanyId=" + id;
	}

	public static String getSubCategories(String categoryId) {
		String tmp = ResourceManager.getHost();
		// getSubCategories and getProducts take a category ID and getProductDetail takes a product
		// ID; each is appended unencoded.
		return tmp + "/appservices/api/Category/subcategories?CategoryId=" + categoryId;
	}

	public static String getLoyaltyCards(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/LoyaltyCard/all?CompanyId=" + companyId;
	}

	public static String getProducts(String categoryId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Product/categoryproducts?CategoryId=" + categoryId;
	}

	public static String getProductDetail(String productId){
		String tmp = ResourceManager.getHost();
		// Uses the productdetails path, while getProductDetailAction and
		// getProductDetailVersionTwo both use Product/details and return identical URLs.
		return tmp + "/appservices/api/Product/productdetails?ProductId=" + productId;
	}

	public static String getProductDetailAction(String productId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Product/details?ProductId=" + productId;
	}

	/**
	 * This overload is chosen by argument count: two strings mean companyId then EAN, both
	 * appended raw, so swapping them still yields a valid-looking URL.
	 */
	public static String getProductDetail(String companyId, String EAN){
		String tmp = ResourceManager.getHost();
		return tmp  + "/appservices/api/Product/detailsbyean?CompanyId=" + companyId + "&EAN=" + EAN;
	}

	public static String getProductDetailVersionTwo(String productId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Product/details?ProductId=" + productId;
	}

	public static String getAllProducts(String companyId){
		String tmp = ResourceManager.getHost();
		// Goes by the path: this returns the company's Category/allcategories endpoint, not a
		// product list.
		return tmp + "/appservices/api/Category/allcategories?CompanyId=" + companyId;
	}

	/**
	 * The query is URL encoded, so spaces or '&' in it stay part of the criteria.
	 */
	public static String searchProducts(String companyId, String query){
		String tmp = ResourceManager.getHost();
		// Example: companyId C1 and query "red shoes & bag" give
		// searchproduct?CompanyId=C1&criteria=red+shoes+%26+bag, with companyId left raw.
		return tmp + "/appservices/api/Product/searchproduct?CompanyId=" + companyId + "&criteria=" + encodeQueryValue(query);
	}

	/**
	 * Form-encodes the value as UTF-8: spaces become '+', and other reserved or non-ASCII
	 * characters become percent-escaped bytes, so 'é' turns into %C3%A9.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to run. Wrapping it
			// as unchecked keeps the checked exception out of every caller's signature.
			throw new IllegalStateException(e);
		}
	}

	public static String getAppConfig(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Config/appconfig2?CompanyId=" + companyId;
	}

	public static String getSalesManLoginConfig() {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Config/salesmanlogin";
	}

	public static String updateUser() {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Security/updateuser";
	}

	public static String getSecurityLogin(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Security/login";
	}

	public static String addAndConfirmOrder(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/AddAndConfirmOrder";
	}

	public static String updateShoppingCart() {
		String tmp = ResourceManager.getHost();
		// Takes no argument and points to the promotion pricing endpoint for order products, so
		// any cart data has to travel outside the URL.
		return tmp + "/appservices/api/Promotion/CalculatePricingForOrderProducts";
	}

	public static String getSecurityLoginWithNRIC(){
		String tmp = ResourceManager.getHost();
		// Separate from login and getSecurityLogin, this targets Security/customerlogin.
		return tmp + "/appservices/api/Security/customerlogin";
	}

	public static String getCompanyOutlets(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Outlet/outlets?CompanyId="+companyId;
	}

	public static String cancelOrder(String orderId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/UpdateOrderToCancel?OrderID=" + orderId;
	}

	public static String getInStoreMap(String outletId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Outlet/outletfloors?OutletId=" + outletId;
	}

	public static String getAvailableCoupons(String customerId, String companyId){
		String tmp = ResourceManager.getHost();
		// Only customerId is encoded, sent as Code, while companyId stays raw. So customerId "A 1"
		// with companyId C1 gives ?Code=A+1&CompanyId=C1.
		return tmp + "/appservices/api/Coupon/bycode?Code=" + encodeQueryValue(customerId) + "&CompanyId=" + companyId;
	}

	public static String getCurrentPromotions(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Promotion/promotions?CompanyId=" + companyId;
	}

	public static String getPromoNoClickThrough(String companyId, String customerId, String deviceOSType, String promotionId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Promotion/promonoclickthroughevent?CompanyId=" + companyId + "&CustomerId=" + customerId + "&ActionDuration=" + deviceOSType + "&PromotionId=" + promotionId;
	}
	
	public static String getPromoClickThrough(String companyId, String customerId, String deviceOSType, String promotionId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Promotion/promoclickthroughevent?CompanyId=" + companyId + "&CustomerId=" + customerId + "&ActionDuration=" + deviceOSType + "&PromotionId=" + promotionId;
	}

	public static String getPaymentOptions(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Payment/options?CompanyId=" + companyId;
	}

	public static String getAllListTransactions(String userId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/all?UserId=" + userId;
	}

	public static String getMemberLevels(String companyId) {
		String tmp = ResourceManager.getHost();
		return tmp +"/appservices/api/LoyaltyCard/getmemberlevels?CompanyId="+companyId;
	}

	public static String getMemberVouchers(String customerId, String companyId) {
		String tmp = ResourceManager.getHost();
		return tmp +"/appservices/api/LoyaltyCard/getmembervouchers?CustomerId="+customerId+"&CompanyId="+companyId;
	}

	public static String getMemberGiftCards(String customerId, String companyId) {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/LoyaltyCard/getmembergiftcards?CustomerId="+customerId+"&CompanyId="+companyId;
	}

	public static String getMemberPoints(String customerId, String companyId) {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/LoyaltyCard/getmemberpoints?CustomerId="+customerId+"&CompanyId="+companyId;
	}
	
	public static String uploadCustomerPhoto(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/LoyaltyCard/uploadcustomerphoto";
	}

	public static String getOrderDetails(String orderId){
		String tmp = ResourceManager.getHost();
		// Same URL as getDetailOrder.
		return tmp + "/appservices/api/Order/details?OrderId=" + orderId;
	}

	public static String addOrder(){
		String tmp = ResourceManager.getHost();
		// addOrder, confirmedPaypal, confirmedIpay88 and uploadPaypalHistories take no arguments,
		// so any order data goes outside the URL.
		return tmp + "/appservices/api/Order/add";
	}

	public static String confirmedPaypal(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/paypalsuccess";
	}

	public static String confirmedIpay88(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/ipay88success";

	}
	public static String confirmedBankTransfer(String orderId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/confirmwithbanktransfer?OrderId=" + orderId;
	}

	public static String confirmedCash(String orderId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/confirmwithcashonpickup?OrderId=" + orderId;
	}

	public static String uploadPaypalHistories(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/uploadpaypalhistories";
	}

	public static String registerUser() {
		// registerUser, changePassword and forgotPassword are fixed Security paths with no query.
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Security/register";
	}

	public static String changePassword() {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Security/ChangePassword";
	}

	public static String forgotPassword() {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Security/forgotpassword";
	}

	public static String getDetailOrder(String orderId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Order/details?OrderId=" + orderId;
	}

	public static String submitFeedback() {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Feedback/submit";
	}

	public static String submitProductReview() {
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/ProductReview/submit";
	}

	public static String getGeofenceData(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Geofence/all?CompanyId=" + companyId;
	}

	public static String getAllStoreData(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/store/all?CompanyId=" + companyId;
	}

	public static String getTermAndCondition(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Textual/termsconditions?CompanyId=" + companyId;
	}

	public static String getWifiDescription(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Textual/wifi?CompanyId=" + companyId;
	}

	public static String getWifi(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Textual/termsconditions?CompanyId=" + companyId;
	}

	public static String getReceiptConfirmed(String companyId){
		String tmp = ResourceManager.getHost();
		// DescriptionType is written already encoded: '+' stands for a space, so the server reads
		// the value as Order Confirmation.
		return tmp + "/appservices/api/Textual/anydescriptions?CompanyId=" + companyId +"&DescriptionType=Order+Confirmation";
	}

	public static String getLoginText(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Textual/logindescriptions?CompanyId=" + companyId;
	}

	public static String getReceiptFooterText(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Textual/receiptfootertext?CompanyId=" + companyId;
	}

	public static String getPlaceInfo(String companyID){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Shipping/countrystatecitylist?CompanyId=" + companyID;
	}

	public static String getShippingMethods(){
		String tmp = ResourceManager.getHost();
		// A fixed path with no query; unlike getPlaceInfo it takes no company ID.
		return tmp + "/appservices/api/Shipping/availableshippingmethods";
	}

	public static String calculateShippingFee(){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Shipping/calculatefee";
	}

	public static String getBeaconEvents(String companyID){
		String tmp = ResourceManager.getHost();
		// Targets beaconevents, while getBeaconActionEvents targets allbeaconevents with the same
		// CompanyId key.
		return tmp + "/appservices/api/Beacon/beaconevents?CompanyId=" + companyID;
	}
	
	public static String getBeacons(String companyID){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Beacon/beacons?CompanyId=" + companyID;
	}

	public static String calculatePoint(double totalPrice){
		String tmp = ResourceManager.getHost();
		// Java turns the double into text: 12.5 gives CartAmount=12.5, 10 gives 10.0, and
		// 12345678.9 gives 1.23456789E7, because values of 10^7 and above switch to exponent form.
		return tmp + "/appservices/api/Order/calculatepointsbycart?CartAmount=" + totalPrice;
	}

	public static String getStorePromotions(String model_id){
		String tmp = ResourceManager.getHost();
		// model_id is sent as StoreId.
		return tmp + "/appservices/api/Promotion/storepromotions?StoreId=" + model_id;
	}

	public static String getBeaconActionEvents(String companyId){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Beacon/allbeaconevents?CompanyId=" + companyId;
	}

	public static String getCategory(String id){
		String tmp = ResourceManager.getHost();
		return tmp + "/appservices/api/Category/details?CategoryId=" + id;
	}

	public static String getStampCount(String customerId) {
		String tmp = ResourceManager.getHost();
		// Key spellings differ between endpoints, CustomerID in these StampCard ones and
		// CustomerId in the LoyaltyCard ones, so keep each as written when editing.
		return tmp + "/appservices/api/StampCard/CheckStamps?CustomerID=" + customerId;
	}

	public static String getRedeemStamp(String customerId, int numberOfDrank) {
		String tmp = ResourceManager.getHost();
		// The int is written in decimal, so 2 gives NumberOfFreeDrinksRedeemed=2, while customerId
		// stays raw.
		return tmp + "/appservices/api/StampCard/RedeemStamp?CustomerID=" + customerId + "&NumberOfFreeDrinksRedeemed=" + numberOfDrank;
	}

	public static String getAwardStamps(String customerId, int numberOfCups, String receiptNo) {
		String tmp = ResourceManager.getHost();
		// Cups is the int in decimal. receiptNo is raw, so a receipt number containing '&' or '#'
		// would split or cut the query.
		return tmp + "/appservices/api/StampCard/AwardStamps?CustomerID=" + customerId + "&Cups=" + numberOfCups
				+ "&ReceiptNo=" + receiptNo;
	}

	/**
	 * Unlike the rest, this uses a fixed from_date, not getHost(). The address comes from the
	 * setting member.host, 203.0.113.10 by default.
	 */
	public static String getMemberCodes() {
		// The property is read on every call, so setting member.host at runtime changes later
		// results. The path sits outside /appservices/api, and no argument can alter the query.
		return "https://" + System.getProperty("member.host", "203.0.113.10") + "/members/memberapi.php?function=getCustomers&from_date=30042015";
	}
}
