package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The tab shell (MenuType 1): each tab and the scan icon open their screen; Back from a product page and from the
// home tab.
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Before
	public void tabShell() throws Exception {
		JsonObject company = TestBackend.company();
		company.addProperty("MenuType", 1);
		company.addProperty("ProductThumbType", 1);
	}

	@Test
	public void tabsOpenTheirScreensAndTheCartBadgeCounts() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Blynk preference", Context.MODE_PRIVATE).edit()
				.putString("List shopping cart_" + BlankActivity.COMPANY_ID, "[{\"name\":\"Espresso\"},{\"name\":\"Americano\"}]")
				.commit();
		Host host = new Host().open();
		assertEquals("2", ((TextView) host.current.findViewById(R.id.shopping_cart_notification)).getText().toString());

		int[] tabs = { R.id.scan_icon, R.id.find_us_icon, R.id.user_icon, R.id.shopping_cart_image, R.id.product_icon };
		Class<?>[] screens = { ScannerFragment.class, OutletFinderFragment.class, AllMenuFragment.class,
				VerticalShoppingCartFragment.class, MobileHomeTileFragment2FillByOrder.class };
		for (int i = 0; i < tabs.length; i++) {
			host.click(tabs[i]);
			assertEquals(screens[i], host.shown().getClass());
		}
	}

	@Test
	public void backLeavesAProductPageThenSignsOutFromHome() {
		Util.saveUserToPreference(RuntimeEnvironment.getApplication(), new User());
		Host host = new Host().open();
		host.tap("LATTE OF THE MONTH");
		assertTrue(host.shown() instanceof ProductDetailVersionTwoFragment);

		host.back();
		assertTrue(host.shown() instanceof MobileHomeTileFragment2FillByOrder);
		host.back();
		assertTrue(host.current.isFinishing());
		assertNull(Util.getUserFromPreference(RuntimeEnvironment.getApplication()));
	}
}
