/*
 * Walks the sign-up form in both shells. From the tab shell, a full valid registration ends signed
 * in on the home tiles. From the drawer shell, a series of invalid submissions each stops on one
 * check, until a known e-mail is refused. Results are read from the form's dialogs and toasts, the
 * user saved in preferences and the backend's Users array. fill types the shared text fields,
 * leaving birthday, gender and interests to each test.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Register (RegisterFragment and its date picker): the form's checks, the known e-mail, and a new account that lands
// signed in.
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Application context used to read the saved user back from preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aNewAccountInTheTabShellLandsSignedIn() {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		host.click(R.id.user_icon);
		// From the Me tab, sign_out_icon then new_account reaches the registration form.
		host.click(R.id.sign_out_icon);
		host.click(R.id.new_account);
		fill(host, "dan@example.com", "mocha15", "mocha15");
		// Touching the birthday field opens the date picker. updateDate takes a zero-based month,
		// so 2 is March and the stored birthday is 1990-03-05.
		host.touch(R.id.et_birthday);
		((DatePickerDialog) Host.dialog()).updateDate(1990, 2, 5);
		host.tap("OK");
		host.click(R.id.rb_male);
		// Three interests, the fewest the form accepts.
		for (int box : new int[] { R.id.cb_health, R.id.cb_travel, R.id.cb_gadgets }) host.click(box);
		host.click(R.id.signup_button);
		assertTrue(host.texts().contains("Thank you for signing up"));
		host.tap("Continue");
		// Continue leaves the thank-you message for the tab shell's home tiles.
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		User user = Util.getUserFromPreference(app);
		assertEquals("Dan", user.firstName);
		// Each ticked box sets its own flag, and art, left unticked, stays false.
		assertTrue(user.bHealth && user.bTravel && user.bGadget && !user.bArt);
		JsonArray users = BackendServer.data().getAsJsonArray("Users");
		// The new account is the last Users row, and its Id matches the user saved locally.
		JsonObject kept = users.get(users.size() - 1).getAsJsonObject();
		assertEquals(user.id, kept.get("Id").getAsString());
		assertEquals("1990-03-05T00:00:00", kept.get("Birthday").getAsString());
		assertEquals("Male", kept.get("Gender").getAsString());
	}

	@Test
	public void formChecksAndAKnownEmail() {
		Host host = Host.launch();
		int users = BackendServer.data().getAsJsonArray("Users").size();
		host.openDrawer();
		host.drawerItem("Sign In");
		host.click(R.id.new_account);
		// The password latte has fewer than six characters, so the length check fails first.
		fill(host, "ana@example.com", "latte", "latte");
		host.click(R.id.signup_button);
		assertTrue(host.texts().contains("Password must be at least 6 characters"));
		host.tap("Close");
		host.type(R.id.password_value, "latte2015");
		host.click(R.id.signup_button);
		// With a valid password, the blank birthday now trips the required-field check.
		assertTrue(host.texts().contains("Required field cannot be empty"));
		host.tap("Close");
		host.type(R.id.et_birthday, "5-3-1990");
		host.click(R.id.signup_button);
		// The birthday is filled, but the gender is still blank, so the same message returns.
		assertTrue(host.texts().contains("Required field cannot be empty"));
		host.tap("Close");
		host.click(R.id.rb_female);
		host.click(R.id.cb_food_drink);
		host.click(R.id.cb_travel);
		host.click(R.id.signup_button);
		// Two interests are below the minimum of three, and this check reports by toast instead of
		// a dialog.
		assertEquals("Please select at least 3 categories", ShadowToast.getTextOfLatestToast());
		for (int box : new int[] { R.id.cb_health, R.id.cb_technology, R.id.cb_parenting, R.id.cb_art_fashion, R.id.cb_gadgets }) host.click(box);
		host.click(R.id.signup_button);
		// Five more makes seven, above the maximum of six. Unticking gadgets next leaves six.
		assertEquals("Please select at most 6 categories", ShadowToast.getTextOfLatestToast());
		host.click(R.id.cb_gadgets);
		host.click(R.id.signup_button);
		// The confirmation still holds latte, and its mismatch is only reported once the interest
		// counts pass.
		assertTrue(host.texts().contains("Password does not match"));
		host.tap("Close");
		host.type(R.id.password_confirm, "latte2015");
		host.click(R.id.signup_button);
		// The e-mail is already registered, so the form refuses it and the Users array keeps its
		// size.
		assertTrue(host.texts().contains("E-mail already exist, please try again"));
		assertEquals(users, BackendServer.data().getAsJsonArray("Users").size());
	}

	static void fill(Host host, String email, String password, String confirm) {
		// Names and phone are fixed, and only the e-mail and the two password fields vary between
		// calls.
		host.type(R.id.email_value, email);
		host.type(R.id.password_value, password);
		host.type(R.id.password_confirm, confirm);
		host.type(R.id.firstname_value, "Dan");
		host.type(R.id.lastname_value, "Tan");
		host.type(R.id.et_phone_number, "+673 888 1234");
	}
}
