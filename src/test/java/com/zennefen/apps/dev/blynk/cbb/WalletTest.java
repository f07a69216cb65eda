package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.zennefen.apps.dev.blynk.cbb.bean.Stamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// My wallet (MobileWalletFragment) and the built-in stamp card (StampCardDynamicFragment) of a linked member.
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	private static final String STAMP_CARD = "Free 1 drink with every 12 stamps";

	private static Host openWallet() {
		// a member whose account is linked to the membership code CBB30417
		TestBackend.start();
		Host.signIn("user-2");
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Mobile Wallet");
		return host;
	}

	@Test
	public void walletListsTheMembersCardsAndOpensTheStampCard() {
		Host host = openWallet();

		assertTrue(host.texts(), host.texts().contains(STAMP_CARD + "\nCorner Bean Gift Card\nB$50 to spend on anything in the cafe\n"
				+ "Coffee Stamp Card [inactive]\nOne stamp for every B$5, a free drink at 12\n"));
		host.tap(STAMP_CARD);
		assertEquals(StampCardDynamicFragment.class, host.shown().getClass());
	}

	@Test
	public void stampCardFillsTheMembersStamps() {
		Host host = openWallet();
		host.tap(STAMP_CARD);

		GridView slots = (GridView) host.current.findViewById(R.id.gv_stamps);
		assertEquals(12, slots.getAdapter().getCount());
		for (int i = 0; i < 12; i++) assertEquals("slot " + i, i < 7, ((Stamp) slots.getAdapter().getItem(i)).isStamped);
		assertTrue(host.texts().contains("X  7"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void memberWithNoCardsAndTwelveStampsGetsTheFreeDrinkInTheTabShell() throws Exception {
		TestBackend.company().addProperty("MenuType", 1);
		Host.signIn("user-3");
		Host host = new Host().open();
		host.click(R.id.user_icon);
		host.click(R.id.my_wallet);

		assertEquals(1, ((ListView) host.current.findViewById(R.id.lv_card_list)).getAdapter().getCount());
		host.tap(STAMP_CARD);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Your stamp card is full!\nGo redeem your free drink now!", shadowOf(dialog).getMessage());
	}
}
