/*
 * Starts the test backend and signs in user-1 before each test, then opens My Account's
 * transaction list from the drawer. The tests read the list and an order's detail through
 * Host.texts(), which holds only what is on screen. They then place an order from the cart and
 * cancel it, checking both the list and the backend's stored order.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The signed-in user's order history from My Account, an order's detail, and cancelling a pending order.
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {

	@Before
	public void signedIn() {
		TestBackend.start();
		// Signs in by user id through Host, not through the sign-in page, so every test starts
		// with the seed user's orders.
		Host.signIn("user-1");
	}

	@Test
	public void historyListsTheUsersOrders() {
		Host host = history();
		assertTrue(host.shown() instanceof ListTransactionFragment);
		// A history row joins the order number, date and time, total and status. A picked-up order
		// offers no cancel action.
		assertTrue(host.texts(), host.texts().contains("Order #1000\n2 April 2015 10:15\nB$63.40\nPicked up\n"));
		assertFalse(host.texts().contains("Cancel order"));
	}

	@Test
	public void detailShowsTheLinesOfTheOrder() {
		Host host = history();
		host.tap("Order #1000");
		assertTrue(host.shown() instanceof DetailOrderFragment);
		// Each detail line shows the product name, its code with the variant, the unit price times
		// the quantity, and the line total: 4.00 × 2 = 8.00.
		assertTrue(host.texts(), host.texts().contains("Americano\nprod-americano-Hot\nB$4.00 X 2\nB$ 8.00\n"));
		// Host.texts() holds only the rows on screen, so after scrolling to the end the Americano
		// line drops out and the beans line, 12.00 × 2 = 24.00, shows.
		host.scrollToEnd(R.id.list_shopping_cart);
		String screen = host.texts();
		assertTrue(screen, screen.contains("House Blend Beans 250g\nB$12.00 X 2\nB$ 24.00\n"));
		assertFalse(screen, screen.contains("Americano"));
		assertTrue(screen, screen.contains("Total: B$63.40"));
	}

	@Test
	public void cancellingAPendingOrderTurnsItCancelled() {
		TestBackend.company().addProperty("LayoutPageStyle", "Compact");
		Host.addToCart("prod-americano", "Hot", 0.3f, 1);
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		host.click(R.id.confirm_button);
		host.tap("Yes");
		host.tap("OK");
		// The new order is numbered 1001, one past the seed order 1000, and shows a cancel action
		// while pending.
		assertTrue(host.texts().contains("Order #1001"));
		host.tap("Cancel order");
		host.tap("Yes");
		assertTrue(host.shown() instanceof ListTransactionFragment);
		assertTrue(host.texts(), host.texts().contains("Order #1001\n"));
		assertFalse(host.texts().contains("Cancel order"));
		assertTrue(host.texts().contains("Cancelled"));
		// The new order is the second entry in Orders, and its stored Status is 4 once cancelled.
		assertEquals(4, BackendServer.data().getAsJsonArray("Orders").get(1).getAsJsonObject().get("Status").getAsInt());
	}

	private static Host history() {
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("My Account");
		host.click(R.id.transaction_button);
		return host;
	}
}
