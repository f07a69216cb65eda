package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// My account (ScorecardFragment), profile (ProfileFragment), edit profile (EditAddress), change password
// (EditPasswordFragment) and link membership (LinkAccountFragment), for a user who signs in first.
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void myAccountShowsTheMemberAndSavesThreeToSixInterests() {
		Host host = signIn(Host.launch(), "latte2015");
		host.openDrawer();
		host.drawerItem("My Account");
		assertTrue(host.texts().contains("Ana Lim"));
		assertTrue(host.texts().contains("Membership ID :\nClick here to link your Coffee Bean account"));
		ImageView barcode = (ImageView) host.current.findViewById(R.id.iv_barcode);
		assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());

		host.click(R.id.cb_health);
		host.click(R.id.cb_food_drink);
		host.click(R.id.btn_save_display);
		assertEquals("You may not select less than 3 categories", ShadowToast.getTextOfLatestToast());
		for (int box : new int[] { R.id.cb_travel, R.id.cb_technology, R.id.cb_parenting, R.id.cb_art_fashion, R.id.cb_gadgets }) host.click(box);
		host.click(R.id.btn_save_display);
		assertEquals("You may not select more than 6 categories", ShadowToast.getTextOfLatestToast());
		host.click(R.id.cb_gadgets);
		host.click(R.id.btn_save_display);
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		User user = Util.getUserFromPreference(app);
		assertTrue(user.bHealth && user.bFood && user.bArt);
		assertFalse(user.bGadget);

		host.openDrawer();
		host.drawerItem("My Account");
		assertTrue(((CheckBox) host.current.findViewById(R.id.cb_art_fashion)).isChecked());
		host.click(R.id.top_layout);
		assertEquals(ProfileFragment.class, host.shown().getClass());
		host.back();
		host.click(R.id.tv_member_id);
		assertEquals(LinkAccountFragment.class, host.shown().getClass());
	}

	/** Signs in as the seed user from the drawer's sign-in entry. */
	static Host signIn(Host host, String password) {
		host.openDrawer();
		host.drawerItem("Sign In");
		host.type(R.id.email, "ana@example.com");
		host.type(R.id.password, password);
		host.click(R.id.sign_in_button);
		return host;
	}
}
