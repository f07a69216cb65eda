package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Scanning a product's barcode from the tab shell's scan icon: the camera page decodes a frame, the
// scanner looks the code up and opens the product.
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private static Host scanner(JsonObject company) {
		company.addProperty("MenuType", 1);
		Host host = new Host().open();
		host.click(R.id.scan_icon);
		host.tap("Scan");
		assertEquals(CameraActivity.class, host.current.getClass());
		return host;
	}

	@Test
	public void scanningASeedProductsBarcodeOpensItsPage() throws Exception {
		Host host = scanner(TestBackend.company());
		// the camera comes back after the user leaves the scanner
		host.leaveAndReturn();
		host.showToCamera(TestBackend.row("Products", "prod-croissant").get("EAN").getAsString());
		assertEquals(TabMenuActivity.class, host.current.getClass());
		assertEquals(ProductDetailFragment.class, host.shown().getClass());
		assertTrue(host.texts().contains("Butter Croissant"));
	}

	@Test
	public void scanningAnUnknownCodeSaysNoProductFound() throws Exception {
		Host host = scanner(TestBackend.company());
		host.showToCamera("2001234999991");
		assertEquals(ScannerFragment.class, host.shown().getClass());
		assertEquals("No Product Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void priceThumbTypeOpensTheSecondPageAndBackReturnsToTheScanner() throws Exception {
		JsonObject company = TestBackend.company();
		company.addProperty("ProductThumbType", 1);
		Host host = scanner(company);
		host.showToCamera(TestBackend.row("Products", "prod-mug").get("EAN").getAsString());
		assertEquals(ProductDetailVersionTwoFragment.class, host.shown().getClass());
		assertTrue(host.texts().contains("Travel Mug"));
		host.back();
		assertEquals(ScannerFragment.class, host.shown().getClass());
	}
}
