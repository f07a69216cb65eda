/*
 * Robolectric tests for the all-menu home page, reached when the company's MenuType is 1. One test
 * signs in and out and checks what the page offers each state. The other saves a user into
 * preferences, walks every icon to its screen and back, checks that custom items share a row and
 * open a web page, then signs out. Both drive the app through Host and configure the backend
 * through TestBackend before opening.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableRow;

import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The tab shell's all-menu page: each icon opens its screen, and the server's custom menu items open web pages.
@RunWith(RobolectricTestRunner.class)
public class AllMenuTest {

	@Test
	public void theMePageShowsTheUserOfEachShowing() {
		// With MenuType 1 the page shown after sign-in is the AllMenuFragment asserted below.
		TestBackend.company().addProperty("MenuType", 1);
		Host host = MyAccountTest.signIn(new Host().open(), "latte2015");
		assertEquals(AllMenuFragment.class, host.shown().getClass());
		assertTrue(host.texts().contains("Welcome, Ana Lim"));
		assertTrue(host.texts().contains("Sign Out"));
		assertTrue(host.current.findViewById(R.id.my_account_icon).isShown());

		// Sign-out first leaves the page. Going back returns to it in its signed-out form, with
		// Sign In and no account icon.
		host.click(R.id.sign_out_icon);
		host.back();
		assertEquals(AllMenuFragment.class, host.shown().getClass());
		assertTrue(host.texts().contains("Sign In"));
		assertFalse(host.current.findViewById(R.id.my_account_icon).isShown());
	}

	@Test
	public void iconsAndCustomItemsOpenTheirScreens() throws Exception {
		TestBackend.company().addProperty("MenuType", 1);
		// The user goes straight into preferences rather than through the sign-in screen. The app
		// opens as signed in.
		User user = new User();
		user.id = "user-1";
		user.memberId = "null";
		Util.saveUserToPreference(RuntimeEnvironment.getApplication(), user);
		Host host = new Host().open();
		// After this click the all-menu page is current. Each loop pass returns to it with back
		// and asserts that.
		host.click(R.id.user_icon);

		// icons and screens are parallel arrays. The icon at index i must open the screen class at
		// the same index.
		int[] icons = { R.id.my_wallet, R.id.received_offer_icon, R.id.my_account_icon, R.id.terms_icon,
				R.id.scan_product_icon, R.id.feedback_icon, R.id.latest_offers_icon };
		Class<?>[] screens = { MobileWalletFragment.class, PromotionListFragment.class, ScorecardFragment.class,
				TermsAndConditionFragment.class, ScannerFragment.class, FeedbackFragment.class, ListPromotionFragment.class };
		for (int i = 0; i < icons.length; i++) {
			host.click(icons[i]);
			assertEquals(screens[i], host.shown().getClass());
			host.back();
			assertEquals(AllMenuFragment.class, host.shown().getClass());
		}

		// the custom items fill rows of three
		assertSame(row(host.find("Cafe News")), row(host.find("Events")));
		host.tap("Cafe News");
		assertEquals(MyWebViewFragment.class, host.shown().getClass());
		// The web page's address arrives as the fragment's "url" argument, taken from the custom
		// item.
		assertEquals("http://app.cafe-news.example/?p=101", host.shown().getArguments().getString("url"));
		host.back();
		// Signing out from here opens the login screen and removes the saved user from
		// preferences.
		host.click(R.id.sign_out_icon);
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		assertNull(Util.getUserFromPreference(RuntimeEnvironment.getApplication()));
	}

	// the table row that holds the view
	private static View row(View view) {
		while (!(view instanceof TableRow)) view = (View) view.getParent();
		// Reached only once a TableRow ancestor is found. A view with none above it ends in an
		// exception when the walk passes the root.
		return view;
	}
}
