package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Sign in (UserLoginFragment) and forgot password (ChangePasswordFragment), in the drawer and the tab shell.
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void signInFromTheDrawerRefusesAWrongPassword() {
		Host host = Host.launch();
		host.openDrawer();
		host.drawerItem("Sign In");
		assertTrue(host.texts().contains("Welcome back to Corner Bean. Sign in to collect points with every cup."));
		host.type(R.id.email, "ana@example.com");
		host.type(R.id.password, "latte2016");
		host.click(R.id.sign_in_button);
		assertEquals(app.getString(R.string.username_password_error), ShadowToast.getTextOfLatestToast());
		assertNull(Util.getUserFromPreference(app));

		host.type(R.id.password, "latte2015");
		host.click(R.id.sign_in_button);
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		assertEquals("user-1", Util.getUserFromPreference(app).id);
		host.openDrawer();
		host.drawerItem("My Account");
		assertEquals(ScorecardFragment.class, host.shown().getClass());
	}

	@Test
	public void forcedSignInInTheTabShellLandsOnTheHomeTiles() {
		JsonObject company = TestBackend.company();
		company.addProperty("MenuType", 1);
		company.addProperty("ForceSignIn", true);
		Host host = new Host().open();
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		host.type(R.id.email, "ana@example.com");
		host.type(R.id.password, "latte2015");
		host.click(R.id.sign_in_button);
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		assertEquals("Ana", Util.getUserFromPreference(app).firstName);
	}

	@Test
	public void fieldChecksAndAMissingWelcomeText() {
		TestBackend.company();
		BackendServer.data().getAsJsonArray("Texts").remove(0);
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Sign In");
		assertFalse(host.texts().contains("Welcome back"));
		host.type(R.id.email, "ana@example.com");
		host.click(R.id.sign_in_button);
		assertEquals("Please fill in username and password", ShadowToast.getTextOfLatestToast());
		host.type(R.id.email, "ana.example.com");
		host.type(R.id.password, "latte2015");
		host.click(R.id.sign_in_button);
		assertEquals("Please check username", ShadowToast.getTextOfLatestToast());
		assertEquals(UserLoginFragment.class, host.shown().getClass());
	}

	@Test
	public void forgotPasswordInTheTabShellSendsTheResetMail() {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		host.click(R.id.user_icon);
		host.click(R.id.sign_out_icon);
		host.tap("Forgot password?");
		host.type(R.id.email, "nobody@example.com");
		host.click(R.id.continue_button);
		// a refused request lets the user try again
		assertTrue(host.current.findViewById(R.id.continue_button).isEnabled());
		host.type(R.id.email, "ana@example.com");
		host.click(R.id.continue_button);
		assertTrue(host.texts().contains("We have sent you an email to reset the password"));
		host.tap("OK");
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		assertEquals("ana@example.com", BackendServer.data().getAsJsonArray("PasswordResets").get(0).getAsJsonObject().get("Email").getAsString());
	}
}
