/*
 * Walks a signed-in user from the shopping cart through the checkout form, the delivery method
 * page and the payment options to the payment instruction page, PayPal, iPay88 or the receipt. It
 * checks the order the app keeps in preferences and the orders it posts to the backend. The
 * helpers nest: cart() fills and opens the cart, checkout() confirms it, and paymentOptions() also
 * copies the address, moves on and picks a method. The usual cart holds two espressos at B$3.50
 * and one americano at B$4.00, a B$11.00 subtotal that weighs 0.7 kg. lastOrder() reads the most
 * recently posted order, so each test checks orders right after the step that posts them.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ipay.IpayAcitivity;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The Vertical cart's checkout: the form, the delivery method, the payment options, the coupon, and cash or bank
// transfer up to the receipt; with the shipping and coupon rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	@Before
	public void signedIn() {
		// The backend is started first, so it is in place when user-1 is signed in; the checkout
		// form then shows that user's saved details.
		TestBackend.start();
		Host.signIn("user-1");
	}

	@After
	public void defaultLocale() {
		// One PayPal test switches the JVM-wide default locale to German; restoring US keeps later
		// tests' prices formatted with a decimal point, as in B$11.00.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void checkoutFormSavesTheOrderAndTheUser() {
		Host host = checkout(2);
		assertEquals("Ana", text(host, R.id.first_name_value));
		assertEquals("+673 222 4411", text(host, R.id.contact_number_value));
		assertEquals("Brunei", text(host, R.id.country_value));
		// The option switch copies the billing address into the delivery fields, and a second
		// click clears them again.
		host.click(R.id.option_switch);
		assertEquals("12 Jalan Kiulap", text(host, R.id.address_one_value_delivery));
		host.click(R.id.option_switch);
		assertEquals("", text(host, R.id.address_one_value_delivery));

		host.setText(R.id.first_name_value, "Anna");
		host.setText(R.id.first_name_value_delivery, "Ben");
		host.setText(R.id.last_name_value_delivery, "Lim");
		host.setText(R.id.address_one_value_delivery, "8 Orchard Road");
		host.setText(R.id.post_code_delivery, "238801");
		// Picking Singapore as the delivery country is what later leaves local delivery out of the
		// method list.
		host.click(R.id.country_value_delivery);
		host.tap("Singapore");
		host.click(R.id.state_value_delivery);
		host.tap("Central Region");
		host.setText(R.id.city_value_delivery, "Singapore");
		host.click(R.id.next_upside);

		// The order is read back from preferences after Next: 2 x 3.50 + 4.00 = 11.00, and its
		// three products are the two espressos and the americano.
		Order order = Util.getOrderFromPreference(RuntimeEnvironment.getApplication());
		assertEquals("Central Region", order.shippingState);
		assertEquals(11.0, order.total, 0.001);
		assertEquals(3, order.products.size());
		// Saving the form also updates the user on the backend, so the changed first name reaches
		// its Users row.
		assertEquals("Anna", BackendServer.data().getAsJsonArray("Users").get(0).getAsJsonObject().get("FirstName").getAsString());
		// delivery outside Brunei: no local delivery
		assertTrue(host.shown() instanceof PickupDeliveryFragment);
		assertTrue(host.texts().contains("Pick up at the counter\nCourier\n"));
		assertFalse(host.texts().contains("Local delivery"));
	}

	@Test
	public void withoutTheSelectorTheFirstMethodIsTaken() {
		// With ShowShippingSelector at 0 the method page is skipped: Next goes straight to payment
		// options with the first method, whose fee here is zero.
		TestBackend.company().addProperty("ShowShippingSelector", 0);
		Host host = checkout(2);
		host.click(R.id.option_switch);
		host.click(R.id.next_upside);
		assertTrue(host.shown() instanceof PaymentOptionFragment);
		assertEquals("B$0.00", text(host, R.id.shipping_value));
	}

	@Test
	public void deliveryMethodFeeReachesPaymentOptions() {
		Host host = paymentOptions(2, "Courier");
		// 0.7 kg starts one kilogram
		assertEquals("B$11.00", text(host, R.id.subtotal_value));
		assertEquals("B$4.00", text(host, R.id.shipping_value));
		// The total is the subtotal plus the fee: 11.00 + 4.00 = 15.00.
		assertEquals("B$15.00", text(host, R.id.total_value));
	}

	@Test
	public void shippingMethodsFollowTheCartAmountAndWeight() {
		// checkout(0) adds no espressos, so this single 6 kg mug is the whole cart.
		Host.addToCart("prod-mug", "Blue", 6f, 1);
		Host host = checkout(0);
		host.click(R.id.option_switch);
		host.click(R.id.next_upside);
		// 15.00 takes local delivery; 6 kg is past the courier's 5
		assertTrue(host.texts().contains("Pick up at the counter\nLocal delivery\n"));
		assertFalse(host.texts().contains("Courier"));
	}

	@Test
	public void paymentOptionsPostTheOrderWithItsLines() {
		// Nulling the company's Paypal payment option hides the cc_button, while the ipay_button
		// stays.
		BackendServer.data().getAsJsonObject("PaymentOptions").getAsJsonObject(BlankActivity.COMPANY_ID).add("Paypal", JsonNull.INSTANCE);
		Host host = paymentOptions(2, "Pick up at the counter");
		assertFalse(host.current.findViewById(R.id.cc_button).isShown());
		assertTrue(host.current.findViewById(R.id.ipay_button).isShown());
		host.tap("Bank transfer");
		assertTrue(host.shown() instanceof PaymentInstructionFragment);
		assertTrue(host.texts().contains("Pay by bank transfer\nTransfer the total to Corner Bean Cafe"));

		// Bank transfer posts the order as soon as it is picked, before any confirmation; the
		// object read here is the backend's own, so the Confirmed flag set later shows in it.
		JsonObject order = lastOrder();
		assertEquals("BankTransfer", order.get("PaymentMethod").getAsString());
		assertEquals(11.0, order.get("Total").getAsDouble(), 0.001);
		JsonArray lines = order.getAsJsonArray("OrderProducts");
		// The three cart products become two lines, each with its quantity and line total: 2 x
		// 3.50 = 7.0 for the espressos.
		assertEquals("Espresso 2 7.0, Americano 1 4.0", line(lines, 0) + ", " + line(lines, 1));

		host.tap("Confirm");
		assertTrue(host.current instanceof ReceiptOrderActivity);
		// Confirm opens the receipt and marks the posted order as confirmed.
		assertTrue(order.get("Confirmed").getAsBoolean());
	}

	@Test
	public void couponDiscountsTheTotalAndKeepsTheShippingFee() {
		Host host = paymentOptions(2, "Local delivery");
		// dates as a server may send them, without a time part
		TestBackend.row("Coupons", "cpn-welcome").addProperty("DateStart", "2015-01-01");
		TestBackend.row("Coupons", "cpn-welcome").addProperty("DateEnd", "2099-12-31");
		host.tap("Use a coupon");
		host.setText(R.id.promo_code_search_box, "welcome");
		host.click(R.id.magnifier);
		// The search for welcome lists the coupon under its title, which is tapped before Apply.
		host.tap("Welcome 10% off");
		host.tap("Apply");
		assertTrue(host.shown() instanceof PaymentOptionFragment);
		// Ten percent of the 11.00 subtotal is 1.10; the 5.00 local delivery fee is not
		// discounted, so 11.00 - 1.10 + 5.00 = 14.90.
		assertEquals("-B$1.10", text(host, R.id.coupon_value));
		assertEquals("B$5.00", text(host, R.id.shipping_value));
		assertEquals("B$14.90", text(host, R.id.total_value));

		// back from the posted order, the page shows the same sums and posts no second order
		host.tap("Bank transfer");
		// Counted after the first post, so the checks below can tell a reuse of the posted order
		// from a new one.
		int orders = BackendServer.data().getAsJsonArray("Orders").size();
		host.back();
		assertEquals("B$11.00", text(host, R.id.subtotal_value));
		assertEquals("B$14.90", text(host, R.id.total_value));
		host.tap("Bank transfer");
		assertTrue(host.shown() instanceof PaymentInstructionFragment);
		// The count is unchanged: returning with the same total reuses the order already posted.
		assertEquals(orders, BackendServer.data().getAsJsonArray("Orders").size());
		assertEquals(14.9, lastOrder().get("Total").getAsDouble(), 0.001);
		// back on the page before the coupon, the changed total is posted as an order of its own
		host.back();
		host.back();
		host.back();
		// Three Backs lead to the payment options as they were before the coupon: 11.00 + 5.00 =
		// 16.00.
		assertEquals("B$16.00", text(host, R.id.total_value));
		host.tap("Bank transfer");
		// The different total is posted as a new order.
		assertEquals(orders + 1, BackendServer.data().getAsJsonArray("Orders").size());
		assertEquals(16.0, lastOrder().get("Total").getAsDouble(), 0.001);
	}

	@Test
	public void couponChecksRefuseBelowMinimumNotStartedAndExpired() {
		Host host = paymentOptions(2, "Local delivery");
		host.tap("Use a coupon");
		host.setText(R.id.promo_code_search_box, "STAFF");
		host.click(R.id.magnifier);
		// A code that matches nothing gives only this toast and no list.
		assertEquals("No coupon available", ShadowToast.getTextOfLatestToast());
		// Each row holds the code searched, the coupon title tapped and the refusal shown after
		// Apply; Close has to return to the coupon page before the next row.
		String[][] refused = { { "BIG5", "B$5 off orders of B$50", "Your order total is below this coupon's minimum." },
				{ "ANNIV", "Anniversary treat", "This coupon is not valid yet." }, { "SPRING15", "Spring 2015", "This coupon has expired." } };
		for (String[] coupon : refused) {
			host.setText(R.id.promo_code_search_box, coupon[0]);
			host.click(R.id.magnifier);
			host.tap(coupon[1]);
			host.tap("Apply");
			host.find(coupon[2]);
			host.tap("Close");
			assertTrue(host.shown() instanceof CouponFragment);
		}
	}

	@Test
	public void cashOnPickupReachesTheReceipt() {
		// two variants from the product page, each a row of its own
		Host host = new Host().open();
		ProductPageTest.openLatte(host);
		ProductPageTest.pick(host, "Hot");
		host.tap("Add to cart");
		// LARGE and then Iced make the second variant, which is added as its own cart row beside
		// the Regular, Hot one.
		host.tap("LARGE");
		ProductPageTest.pick(host, "Iced");
		host.tap("Add to cart");
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		// + raises the Large, Iced row to two and Delete removes the Hot row, leaving one row of
		// two lattes at 5.60 each.
		host.swipeRow("Caffe Latte (Large, Iced)", "+");
		host.swipeRow("Caffe Latte (Regular, Hot)", "Delete");
		host.click(R.id.confirm_button);
		host.click(R.id.option_switch);
		host.click(R.id.next_upside);
		host.tap("Local delivery");
		host.tap("Use a coupon");
		host.click(R.id.magnifier);
		// The coupon with the B$50 minimum is refused for this 11.20 cart; Close goes back to the
		// list for the percentage coupon.
		host.tap("B$5 off orders of B$50");
		host.tap("Apply");
		host.tap("Close");
		host.tap("Welcome 10% off");
		host.tap("Apply");
		// 11.20 less 10% (1.12) is 10.08, plus the 5.00 local delivery fee, which gives 15.08.
		assertEquals("B$15.08", text(host, R.id.total_value));
		host.tap("Cash on pickup");
		assertTrue(host.texts().contains("Pay cash on pickup\nPay at the counter when you pick up your order."));
		host.tap("Confirm");

		assertTrue(host.current instanceof ReceiptOrderActivity);
		WebView receipt = (WebView) host.current.findViewById(R.id.receipt_info);
		assertTrue(shadowOf(receipt).getLastLoadDataWithBaseURL().data.contains("Thank you for your order."));
		// Once the cash order is confirmed, the stored cart is cleared.
		assertNull(storedCart());
		JsonObject order = lastOrder();
		assertEquals("CashOnPickup", order.get("PaymentMethod").getAsString());
		assertTrue(order.get("Confirmed").getAsBoolean());
		assertEquals(15.08, order.get("Total").getAsDouble(), 0.005);
		assertEquals(1, order.getAsJsonArray("OrderProducts").size());
		assertEquals("Caffe Latte (Large, Iced) 2 11.2", line(order.getAsJsonArray("OrderProducts"), 0));

		host.click(R.id.button_continue);
		assertTrue(host.current instanceof SlidingMenuActivity);
	}

	@Test
	public void secondPageEntriesArePostedAsLinesWithTheirQuantities() {
		Host host = ProductPageTest.secondPageCart(TestBackend.company());
		host.click(R.id.confirm_button);
		host.click(R.id.option_switch);
		host.click(R.id.next_upside);
		host.tap("Pick up at the counter");
		host.tap("Cash on pickup");
		JsonArray lines = lastOrder().getAsJsonArray("OrderProducts");
		// The two lattes total 9.60, 4.80 each, and are posted as one line with quantity 2.
		assertEquals("Caffe Latte 2 9.6, Butter Croissant 1 2.8", line(lines, 0) + ", " + line(lines, 1));
	}

	@Test
	public void confirmingAnOrderTheBackendDoesNotKnowKeepsTheCart() {
		Host host = paymentOptions(2, "Pick up at the counter");
		host.tap("Cash on pickup");
		// Restarting the backend after the order was posted leaves that order unknown to it, so
		// Confirm keeps the instruction page and the three cart products.
		TestBackend.start();
		host.tap("Confirm");
		assertTrue(host.shown() instanceof PaymentInstructionFragment);
		assertEquals(3, storedCart().size());
	}

	@Test
	public void payPalUnpaidLeavesTheOrderPending() {
		Host host = paymentOptions(2, "Pick up at the counter");
		host.tap("PayPal");
		// the stand-in answers cancelled, and PayPalActivity finishes back to the payment options
		assertTrue(host.current instanceof SlidingMenuActivity);
		assertTrue(host.shown() instanceof PaymentOptionFragment);
		JsonObject order = lastOrder();
		// The order was posted with the PayPal method before payment; the cancelled payment leaves
		// it with Status 1 and no Paid field, and the cart stays.
		assertEquals("Paypal", order.get("PaymentMethod").getAsString());
		assertEquals(1, order.get("Status").getAsInt());
		assertFalse(order.has("Paid"));
		assertEquals(3, storedCart().size());
	}

	@Test
	public void payPalApprovedConfirmsThePaymentOnACommaDecimalDevice() {
		Locale.setDefault(Locale.GERMANY);
		// B$7.50: "7,5" in German
		Host host = paymentOptions(1, "Pick up at the counter");
		// The next payment is approved, so PayPalActivity shows the receipt and a Continue button
		// even though the amount 7.50 is formatted with a comma.
		PaymentActivity.approveNextPayment();
		host.tap("PayPal");
		assertTrue(host.current instanceof PayPalActivity);
		assertTrue(host.current.findViewById(R.id.button_continue).isShown());
		WebView receipt = (WebView) host.current.findViewById(R.id.receipt_info);
		assertTrue(shadowOf(receipt).getLastLoadDataWithBaseURL().data.contains("Thank you for your order."));
		assertNull(storedCart());
		JsonObject order = lastOrder();
		assertTrue(order.get("Paid").getAsBoolean());
		// The payment reference recorded with the order starts with PAY-.
		assertTrue(order.get("PaymentReference").getAsString().startsWith("PAY-"));
		host.click(R.id.button_continue);
		assertTrue(host.current instanceof SlidingMenuActivity);
	}

	@Test
	public void iPayUnpaidLeavesTheOrderPending() {
		Host host = paymentOptions(2, "Pick up at the counter");
		host.tap("iPay88");
		assertTrue(host.shown() instanceof PaymentOptionFragment);
		// The cancelled iPay88 payment returns to the payment options and leaves CANCELED as
		// IpayActivity's result title.
		assertEquals("CANCELED", IpayActivity.resultTitle);
		JsonObject order = lastOrder();
		assertEquals("IPay88", order.get("PaymentMethod").getAsString());
		assertFalse(order.has("Paid"));
		assertEquals(3, storedCart().size());
	}

	@Test
	public void iPayApprovedConfirmsThePayment() {
		Host host = paymentOptions(2, "Local delivery");
		IpayAcitivity.approveNextPayment();
		host.tap("iPay88");
		assertTrue(host.current instanceof IpayActivity);
		assertTrue(host.current.findViewById(R.id.button_continue).isShown());
		// The iPay88 result holds five comma-separated fields, and the first is stored as the
		// order's payment reference.
		assertEquals(5, IpayActivity.resultExtra.split(",").length);
		JsonObject order = lastOrder();
		assertTrue(order.get("Paid").getAsBoolean());
		assertEquals(IpayActivity.resultExtra.split(",")[0], order.get("PaymentReference").getAsString());
		assertNull(storedCart());
	}

	// espressos and an americano, or only what the test put in
	private static Host cart(int espressos) {
		if (espressos > 0) {
			// Each espresso weighs 0.2 kg and the americano 0.3 kg, so two espressos give 0.7 kg
			// in all.
			Host.addToCart("prod-espresso", "Hot", 0.2f, espressos);
			Host.addToCart("prod-americano", "Hot", 0.3f, 1);
		}
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		return host;
	}

	private static Host checkout(int espressos) {
		Host host = cart(espressos);
		// The confirm button leaves the cart for the checkout form.
		host.click(R.id.confirm_button);
		return host;
	}

	private static Host paymentOptions(int espressos, String method) {
		Host host = checkout(espressos);
		// The switch copies the billing address into the delivery fields, so Next passes the form
		// with the user's saved address.
		host.click(R.id.option_switch);
		host.click(R.id.next_upside);
		// The method is tapped by its label, such as Courier or Local delivery.
		host.tap(method);
		return host;
	}

	private static String text(Host host, int id) {
		return ((TextView) host.current.findViewById(id)).getText().toString();
	}

	private static List<Product> storedCart() {
		// The cart is kept per company id, so it is read under BlankActivity.COMPANY_ID.
		return Util.getCartListFromPreference(RuntimeEnvironment.getApplication(), BlankActivity.COMPANY_ID);
	}

	static JsonObject lastOrder() {
		JsonArray orders = BackendServer.data().getAsJsonArray("Orders");
		// Needs at least one posted order, since the last index is the size minus one.
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	private static String line(JsonArray lines, int i) {
		JsonObject line = lines.get(i).getAsJsonObject();
		// Formats a line as name, integer quantity and double total, e.g. Espresso 2 7.0.
		return line.get("name").getAsString() + " " + line.get("quantity").getAsInt() + " " + line.get("total").getAsDouble();
	}
}
