/*
 * Robolectric tests for the shopping cart in its Vertical default and Compact styles. Before each
 * test the cart holds two espressos and one americano, with a weight per unit as the third
 * argument. The cart screen is reached through the drawer. Rows change through swipeRow, which
 * opens a row's second page and taps +, − or Delete. The tests check the visible totals and the
 * list stored in preferences, which keeps one entry per unit. The Compact tests also place or
 * cancel a cash order and read it back from the backend's Orders array.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The two cart styles: rows grouped as their adapters group them, + / − / Delete on a row's second page, the totals,
// and the Compact style's one-tap cash order.
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	@Before
	public void twoProductsInTheCart() {
		// Resets the backend, so company properties set by one test never reach the next.
		TestBackend.start();
		Host.addToCart("prod-espresso", "Hot", 0.2f, 2);
		Host.addToCart("prod-americano", "Hot", 0.3f, 1);
	}

	@Test
	public void verticalCartChangesQuantitiesAndTotals() {
		Host.signIn("user-1");
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		String screen = host.texts();
		// 3 items counts units, 2 + 1. The 11 points are the whole part of the B$ 11.77 total.
		assertTrue(screen, screen.contains("Americano\nB$ 4.00\nQty : 1\nSelect:Hot\nB$ 4.00\nEspresso\nB$ 3.50\nQty : 2\nSelect:Hot\nB$ 7.00\n"
				+ "3 items\nTotal\nB$ 11.77\n11 points\nThank you for visiting Corner Bean Cafe."));
		assertNotNull(((ImageView) host.current.findViewById(R.id.logo_image)).getDrawable());

		// swipeRow opens the named row's second page and taps the given button.
		host.swipeRow("Espresso", "+");
		assertTrue(host.texts().contains("Espresso\nB$ 3.50\nQty : 3\nSelect:Hot\nB$ 10.50\n"));
		host.swipeRow("Americano", "Delete");
		assertEquals("3 items", text(host, R.id.total_merchandise));
		assertFalse(host.texts().contains("Americano"));
		assertEquals("B$ 10.50", text(host, R.id.total_number));
		// Points follow the new total: B$ 10.50 gives 10.
		assertEquals("10 points", text(host, R.id.total_points));
		// The label is the Unicode minus sign U+2212, not an ASCII hyphen, so it must be written
		// as an escape.
		host.swipeRow("Espresso", "\u2212");
		assertEquals("2 items", text(host, R.id.total_merchandise));
		// Two units of espresso remain, so the stored list has two entries.
		assertEquals(2, cart().size());

		host.click(R.id.confirm_button);
		assertTrue(host.shown() instanceof CheckoutFragment);
	}

	@Test
	public void verticalRowsAreTallEnoughForTheirOptionLines() {
		Host.signIn("user-1");
		Host host = new Host().open();
		ProductPageTest.openLatte(host);
		host.tap("LARGE");
		ProductPageTest.pick(host, "Iced");
		host.tap("Add to cart");
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		// the row's last option line is laid out whole inside the row
		TextView serving = (TextView) host.find("Serving:Iced");
		View row = serving;
		while (!(row instanceof ViewPager)) row = (View) row.getParent();
		int[] line = new int[2], rowAt = new int[2];
		serving.getLocationOnScreen(line);
		row.getLocationOnScreen(rowAt);
		// The line is at least one text line high, ends inside its parent, and on screen ends
		// inside the row.
		assertTrue(serving.getHeight() >= serving.getLineHeight() && serving.getBottom() <= ((View) serving.getParent()).getHeight()
				&& line[1] + serving.getHeight() <= rowAt[1] + row.getHeight());
	}

	@Test
	public void confirmSignedOutOffersSignIn() {
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		host.click(R.id.confirm_button);
		// A signed-out confirm offers sign-in, and "Sign in" leads to the login screen.
		host.tap("Sign in");
		assertTrue(host.shown() instanceof UserLoginFragment);
	}

	@Test
	public void compactCartPlacesItsOneTapOrder() {
		TestBackend.company().addProperty("LayoutPageStyle", "Compact");
		Host.signIn("user-1");
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		// In Compact, 11.77 is 11.00 × 1.07.
		assertTrue(host.texts().contains("B$ 11.77"));
		host.swipeRow("Americano", "+");
		assertTrue(host.texts().contains("B$4.00 x 2\nB$ 8.00"));
		host.swipeRow("Espresso", "Delete");
		// After + the americano line is 2 × 4.00 = 8.00. Deleting the espresso leaves 8.00 × 1.07
		// = 8.56.
		assertEquals("B$ 8.56", text(host, R.id.total_value));

		host.click(R.id.confirm_button);
		host.tap("Yes");
		host.tap("OK");
		assertTrue(host.shown() instanceof ListTransactionFragment);
		assertTrue(host.texts().contains("Order #1001"));
		JsonArray orders = BackendServer.data().getAsJsonArray("Orders");
		// The last element of Orders is the order this tap posted.
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		assertEquals("CASH", order.get("PaymentMethod").getAsString());
		assertEquals(8.56, order.get("Total").getAsDouble(), 0.005);
		assertEquals(1, order.getAsJsonArray("OrderProducts").size());
		JsonObject line = order.getAsJsonArray("OrderProducts").get(0).getAsJsonObject();
		assertEquals("Americano", line.get("name").getAsString());
		assertEquals(2, line.get("quantity").getAsInt());
		assertEquals(8.0, line.get("total").getAsDouble(), 0.001);
		// A placed order removes the stored cart altogether (null). Cancel, in the next test,
		// leaves an empty list instead.
		assertEquals(null, cart());
	}

	@Test
	public void compactCancelEmptiesTheCart() {
		TestBackend.company().addProperty("LayoutPageStyle", "Compact");
		Host.signIn("user-1");
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		host.click(R.id.btn_cancel);
		assertEquals("B$ 0.00", text(host, R.id.total_value));
		assertTrue(cart().isEmpty());
		host.click(R.id.confirm_button);
		host.tap("Yes");
		// Confirming with an empty cart only shows this message.
		host.find("Your shopping cart is empty.");
	}

	private static String text(Host host, int id) {
		return ((TextView) host.current.findViewById(id)).getText().toString();
	}

	private static List<Product> cart() {
		return Util.getCartListFromPreference(RuntimeEnvironment.getApplication(), BlankActivity.COMPANY_ID);
	}
}
