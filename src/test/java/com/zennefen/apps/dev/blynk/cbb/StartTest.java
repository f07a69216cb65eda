package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import backend.BackendServer;

import com.google.gson.JsonObject;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The start job: BlankActivity (the launcher) loads the app config, Splash opens the menu shell it names, and that
// shows the home tiles.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStoresConfigAndReachesHomeTilesInTheDrawerShell() {
		Host host = Host.launch();

		AppConfig config = Util.getConfigFromPreference(RuntimeEnvironment.getApplication());
		assertEquals(BlankActivity.COMPANY_ID, config.companyId);
		assertTrue(host.current instanceof SlidingMenuActivity);
		assertTrue(host.fragment("MOBILE HOME TILE") instanceof MobileHomeTileFragment2FillByOrder);
		assertTrue(host.texts().contains("COFFEE, TEA or LATTE"));
		assertTrue(host.texts().contains("Our new autumn latte"));
	}

	@Test
	public void leavingWhileTheConfigLoadsLoadsItOnReturn() {
		TestBackend.start();
		Host host = new Host();
		Context app = RuntimeEnvironment.getApplication();
		host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		host.leaveAndReturn();

		assertTrue(host.current instanceof SlidingMenuActivity);
		assertTrue(host.texts().contains("COFFEE, TEA or LATTE"));
	}

	@Test
	public void menuTypeOneOpensTheTabShell() throws Exception {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();

		assertTrue(host.current instanceof TabMenuActivity);
		assertTrue(host.shown() instanceof MobileHomeTileFragment2FillByOrder);
		assertTrue(host.texts().contains("FRESH PASTRIES"));
	}

	@Test
	public void compactStyleShowsTheHomeTilesInTheTabShell() throws Exception {
		JsonObject company = TestBackend.company();
		company.addProperty("MenuType", 1);
		company.addProperty("LayoutPageStyle", "Compact");
		Host host = new Host().open();

		assertTrue(host.current instanceof TabMenuActivity);
		assertTrue(host.shown() instanceof MobileHomeTileFragment2FillByOrder);
		assertTrue(host.texts().contains("FRESH PASTRIES"));
	}

	@Test
	public void unreachableBackendShowsUnableToLoad() throws Exception {
		TestBackend.start();
		BackendServer.stop();
		try {
			Host host = new Host().open();

			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Unable to load app", shadowOf(dialog).getTitle());
			assertTrue(host.current instanceof BlankActivity);
			assertEquals(null, RuntimeEnvironment.getApplication().getSharedPreferences("Blynk preference",
					Context.MODE_PRIVATE).getString("App Config", null));
		} finally {
			TestBackend.start();
		}
	}
}
