/*
 * Robolectric tests for the outlet finder: each test changes backend data first, then opens the
 * app through a Host, picks "Outlet Finder" from the drawer, and checks the listed text, the map
 * markers and camera, and the sliding panel. The helpers read the map from the shown fragment's
 * child fragment manager and measure the panel by its top margin. Tests that call
 * TestBackend.start() do so before the Host opens.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import backend.BackendServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.zennefen.apps.dev.blynk.cbb.util.CustomMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The outlet finder: the company's outlets as a list and as markers on the map, from the device's last known fix.
@RunWith(RobolectricTestRunner.class)
public class OutletFinderTest {

	/**
	 * The fix is set before the drawer item is chosen, so the finder already has it when it opens.
	 * The camera checks in later tests expect 4.9, 114.93.
	 */
	private static Host openFinder(boolean located) {
		Host host = new Host().open();
		if (located) host.locate(4.9, 114.93);
		host.openDrawer();
		host.drawerItem("Outlet Finder");
		return host;
	}

	/**
	 * Looks up the CustomMapFragment by R.id.map inside the shown fragment. The empty case checks
	 * that fragment for null directly instead of calling this helper.
	 */
	private static GoogleMap map(Host host) {
		return ((CustomMapFragment) host.shown().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * The panel's position is its top margin. A larger value means the panel has slid further
	 * down.
	 */
	private static int panelTop(Host host) {
		return ((ViewGroup.MarginLayoutParams) host.current.findViewById(R.id.slide_container).getLayoutParams()).topMargin;
	}

	/**
	 * Zoom is compared exactly (delta 0) and coordinates within 1e-6 degrees.
	 */
	private static void assertCamera(GoogleMap map, double latitude, double longitude, float zoom) {
		CameraPosition camera = map.getCameraPosition();
		assertEquals(latitude, camera.target.latitude, 1e-6);
		assertEquals(longitude, camera.target.longitude, 1e-6);
		assertEquals(zoom, camera.zoom, 0);
	}

	@Test
	public void listsTheOutletsMarksThemAndMovesTheMapToATappedOne() {
		TestBackend.start();
		Host host = openFinder(true);
		// With the fix at 4.9, 114.93, the header counts 3 outlets, and each row shows name,
		// address and phone in the order Kiulap, Gadong, Waterfront.
		assertTrue(host.texts().startsWith("3 outlets\nCorner Bean Kiulap\n12 Jalan Kiulap Bandar Seri Begawan BE1518\n+673 222 1001\n"
				+ "Corner Bean Gadong\nUnit 5, Gadong Mall Bandar Seri Begawan BE4119\n+673 242 1002\nCorner Bean Waterfront\n"));
		GoogleMap map = map(host);
		assertEquals(3, map.getMarkers().size());
		// Marker index 2 is Waterfront, the third row of the list, so markers follow the list
		// order.
		assertEquals("Corner Bean Waterfront", map.getMarkers().get(2).getTitle());
		assertEquals(4.8872, map.getMarkers().get(2).getPosition().latitude, 1e-6);
		// Before any tap, the camera is centred on the device fix at zoom 12.
		assertCamera(map, 4.9, 114.93, 12);

		int top = panelTop(host);
		// Tapping a row recentres on that outlet at zoom 17 (Gadong is 4.9049, 114.9166) and
		// pushes the panel further down.
		host.tap("Corner Bean Gadong");
		assertCamera(map, 4.9049, 114.9166, 17);
		assertTrue(panelTop(host) > top);
	}

	@Test
	public void expandIconSlidesThePanelAndTheMapKeepsFollowingTaps() {
		// pins of the bundled marker: no pin images to wait for
		TestBackend.company().addProperty("OutletFinderPinImageURL", "");
		Host host = openFinder(true);
		int top = panelTop(host);
		// The expand icon toggles: the first click moves the panel down, and the second brings
		// back the exact starting margin.
		host.click(R.id.icon_expand);
		assertTrue(panelTop(host) > top);
		host.click(R.id.icon_expand);
		assertEquals(top, panelTop(host));
		// After two toggles, a tap still moves the camera to Waterfront's 4.8872, 114.9411 at zoom
		// 17.
		host.tap("Corner Bean Waterfront");
		assertCamera(map(host), 4.8872, 114.9411, 17);
	}

	@Test
	public void leavingThePageWhileTheOutletsLoadDropsThem() {
		// MenuType 1 gives the home page that has the find_us_icon clicked below.
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		host.current.findViewById(R.id.find_us_icon).performClick();
		((FragmentActivity) host.current).getSupportFragmentManager().executePendingTransactions();
		// Back is pressed right after the transaction runs, before the outlets arrive. The check
		// passes only if their late arrival leaves the home fragment on screen.
		host.back();
		assertTrue(host.shown() instanceof MobileHomeTileFragment2FillByOrder);
	}

	@Test
	public void aFixBesideTheLastOutletListsItFirst() {
		TestBackend.start();
		Host host = new Host().open();
		// The fix sits exactly on Waterfront's coordinates, so the nearest-first order puts
		// Waterfront ahead of Kiulap.
		host.locate(4.8872, 114.9411);
		host.openDrawer();
		host.drawerItem("Outlet Finder");
		assertTrue(host.texts().startsWith("3 outlets\nCorner Bean Waterfront\n"));
	}

	@Test
	public void withoutAFixTheOutletsShowAroundTheFirst() {
		TestBackend.start();
		Host host = openFinder(false);
		assertTrue(host.texts().startsWith("3 outlets\nCorner Bean Kiulap\n"));
		// With no fix, the camera centres on the first outlet, Kiulap (4.9054, 114.9312), at zoom
		// 12.
		assertCamera(map(host), 4.9054, 114.9312, 12);
	}

	@Test
	public void noOutletsShowsNoLocations() {
		TestBackend.start();
		// Every outlet is moved to another CompanyId, so none belong to this company. The page
		// shows its empty text and adds no map fragment.
		BackendServer.data().getAsJsonArray("Outlets").forEach(o -> o.getAsJsonObject().addProperty("CompanyId", "OTHER_COMPANY_ID"));
		Host host = openFinder(true);
		assertTrue(host.texts().startsWith("There are no locations found\n"));
		assertNull(host.shown().getChildFragmentManager().findFragmentById(R.id.map));
	}
}
