/*
 * Drives the app's sliding drawer through Host and checks, by simple class name, which fragment
 * each entry puts in frame_container. The drawer is reopened before every tap, since a tap leaves
 * it closed on the new page. Signed-out and signed-in entries get separate tests, and the
 * signed-in one stores a user before the app starts.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennefen.apps.dev.blynk.cbb.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The drawer of SlidingMenuActivity: each entry that setDrawerHeaderListItem builds opens its screen.
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	@Test
	public void signedOutEntriesOpenTheirScreens() {
		Host host = Host.launch();
		// Each pair is a drawer title and the fragment expected for it; the title doubles as the
		// assertion message, so a failure names the entry.
		String[][] entries = { { "Menu", "CategoryProductFragment" }, { "Shopping Cart", "VerticalShoppingCartFragment" },
				{ "Outlet Finder", "OutletFinderFragment" }, { "Store Directory", "ListCategoryStoreDirectionFragment" },
				{ "Latest Offers", "MobileHomeTileFragment2FillByOrder" } };
		for (String[] entry : entries) {
			// openDrawer first goes Back, up to five times, from pages without the menu button, so
			// every entry starts from a page that has the drawer.
			host.openDrawer();
			host.drawerItem(entry[0]);
			assertEquals(entry[0], entry[1], host.shown().getClass().getSimpleName());
		}
		host.openDrawer();
		// Both the sign-in header and the "Sign In" entry are expected to reach the login page.
		host.click(R.id.sign_in_container);
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		host.openDrawer();
		host.drawerItem("Sign In");
		assertEquals(UserLoginFragment.class, host.shown().getClass());
	}

	@Test
	public void compactStyleOpensTheCompactCart() throws Exception {
		TestBackend.company().addProperty("LayoutPageStyle", "Compact");
		// The app is opened with open() rather than launch(), so TestBackend.start() does not run
		// again after the property is set.
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		assertEquals(CompactShoppingCartFragment.class, host.shown().getClass());
	}

	@Test
	public void signedInEntriesOpenTheirScreens() {
		// The user is stored before the launch, so the app starts signed in.
		Host.signIn();
		Host host = Host.launch();
		String[][] entries = { { "Received Offers", "PromotionListFragment" }, { "My Account", "ScorecardFragment" },
				{ "Link Account", "LinkAccountFragment" }, { "Mobile Wallet", "MobileWalletFragment" },
				{ "Feedback", "FeedbackFragment" }, { "Sign Out", "UserLoginFragment" } };
		for (String[] entry : entries) {
			host.openDrawer();
			host.drawerItem(entry[0]);
			assertEquals(entry[0], entry[1], host.shown().getClass().getSimpleName());
		}
		// "Sign Out", the last entry, must leave no user in preferences.
		assertNull(Util.getUserFromPreference(RuntimeEnvironment.getApplication()));
	}
}
