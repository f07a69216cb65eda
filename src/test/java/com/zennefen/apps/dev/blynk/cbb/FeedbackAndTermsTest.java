/*
 * Checks the feedback page in the drawer shell and the tab shell, and the terms text in the tab
 * shell, by driving the app through Host and reading what reaches the backend's Feedback array.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Feedback (FeedbackFragment): three star ratings and comments sent, or sign-in offered; terms
// (TermsAndConditionFragment).
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndTermsTest {

	@Test
	public void feedbackIsSentWithItsRatingsAndComments() {
		Host host = MyAccountTest.signIn(Host.launch(), "latte2015");
		host.openDrawer();
		host.drawerItem("Feedback");
		// Service is clicked at three, one and three stars, so only the last pick counts and the
		// rating is 3.
		host.click(R.id.star_three_service);
		host.click(R.id.star_one_service);
		host.click(R.id.star_three_service);
		// Outlet goes from five stars down to two.
		host.click(R.id.star_five_outlet);
		host.click(R.id.star_two_outlet);
		// the stars above a lower pick go grey
		assertEquals(Color.GRAY, ((PorterDuffColorFilter) ((ImageView) host.current.findViewById(R.id.star_three_outlet)).getColorFilter()).getColor());
		host.click(R.id.star_four_staff);
		host.type(R.id.user_comment_service, "Quick and friendly");
		host.type(R.id.user_comment_staff, "Great latte art");
		// The outlet comment is never typed, so it is sent as an empty string.
		host.click(R.id.submit_button);
		assertTrue(host.texts().contains("Thank you for submitting our feedback form"));
		JsonObject kept = BackendServer.data().getAsJsonArray("Feedback").get(0).getAsJsonObject();
		assertEquals("user-1", kept.get("CustomerId").getAsString());
		assertEquals(3, kept.get("ServiceRate").getAsInt());
		assertEquals(2, kept.get("OutletRate").getAsInt());
		assertEquals(4, kept.get("StaffRate").getAsInt());
		assertEquals("Quick and friendly", kept.get("ServiceComment").getAsString());
		assertEquals("", kept.get("OutletComment").getAsString());
	}

	@Test
	public void signedOutFeedbackOffersSignIn() {
		// MenuType 1 selects the tab shell, where feedback has its own icon.
		TestBackend.company().addProperty("MenuType", 1);
		Host host = MyAccountTest.signIn(new Host().open(), "latte2015");
		host.click(R.id.feedback_icon);
		// signed out from the Me page, then Back to the feedback page
		host.click(R.id.user_icon);
		host.click(R.id.sign_out_icon);
		host.back();
		host.back();
		host.click(R.id.submit_button);
		assertTrue(host.texts().contains("In order to submit feedback, please sign in"));
		host.tap("Sign in");
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		// Nothing reaches the backend while the user is signed out.
		assertEquals(0, BackendServer.data().getAsJsonArray("Feedback").size());
	}

	@Test
	public void termsOpenFromTheTabShellsAllMenu() {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		// In the tab shell, terms are reached from the user icon's page.
		host.click(R.id.user_icon);
		host.click(R.id.terms_icon);
		assertTrue(host.texts().contains("Points are earned at 1 point per whole B$ spent and expire after 12 months."));
	}
}
