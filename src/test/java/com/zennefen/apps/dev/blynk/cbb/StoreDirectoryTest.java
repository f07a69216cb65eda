/*
 * Robolectric tests for the store directory. They walk from the drawer's category list to a
 * category's stores, a store's detail, its promotions and its floor map in MapViewActivity.
 * Opening the directory saves stores, categories and floors into preferences keyed by company id.
 * The all-menu path shows the directory icon only for DIRECTORY_COMPANY. The floor-map test
 * registers a gyroscope with the shadow SensorManager before opening the directory, then drives
 * drag, pinch and sensor events and reads back the view position, the compass rotation and the
 * image matrix.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.mapviewfeature.MapViewActivity;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// The store directory: categories, a category's stores, a store's detail, its promotions and its floor map.
@RunWith(RobolectricTestRunner.class)
public class StoreDirectoryTest {

	// AllMenuFragment shows its directory icon to this company only
	private static final String DIRECTORY_COMPANY = "bc1a95b5-3bd7-4a22-8b9d-bbdb662b496f";

	/**
	 * Host.launch() is used here. Tests that change backend data first call TestBackend.start()
	 * and open a new Host themselves.
	 */
	private static Host openDirectory() {
		Host host = Host.launch();
		host.openDrawer();
		host.drawerItem("Store Directory");
		return host;
	}

	@Test
	public void drawerDirectoryListsTheCategoriesAndKeepsTheDirectory() {
		Host host = openDirectory();
		assertTrue(host.shown() instanceof ListCategoryStoreDirectionFragment);
		// Categories are listed in backend order. Opening the list saves 4 stores, 3 categories
		// and 2 floors for this company.
		assertTrue(host.texts().startsWith("Coffee Bars\nBakery\nRetail\n"));
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(4, Util.getStoreFromPreference(app, BlankActivity.COMPANY_ID).size());
		assertEquals(3, Util.getCategoryStoreFromPreference(app, BlankActivity.COMPANY_ID).size());
		assertEquals(2, Util.getFloorFromPreference(app, BlankActivity.COMPANY_ID).size());
	}

	@Test
	public void allMenuOpensTheDirectoryOfItsCompany() {
		// The directory company's record gets MenuType 1, and user_icon opens its all menu, where
		// direction_layout leads into the directory.
		TestBackend.company(DIRECTORY_COMPANY).addProperty("MenuType", 1);
		Host host = new Host().open();
		host.click(R.id.user_icon);
		host.click(R.id.direction_layout);
		assertTrue(host.shown() instanceof ListCategoryStoreDirectionFragment);
		host.tap("Bakery");
		assertTrue(host.texts().contains("Corner Bakery\n"));
	}

	@Test
	public void allMenuHidesTheDirectoryFromOtherCompanies() {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		host.click(R.id.user_icon);
		// For the default company the same row is GONE.
		assertEquals(View.GONE, host.current.findViewById(R.id.direction_layout).getVisibility());
	}

	@Test
	public void categoryListsItsStoresWithTheirFloors() {
		Host host = openDirectory();
		host.tap("Coffee Bars");
		assertTrue(host.shown() instanceof ListStoreFragment);
		// Each store row shows name, description and floor code, and the first row's image view
		// has a drawable.
		assertTrue(host.texts().startsWith("Espresso Bar\nEspresso, filter and latte art\nG\nTea Corner\nLoose-leaf teas and tea lattes\nL1\n"));
		ListView list = (ListView) host.current.findViewById(R.id.list_store);
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.store_image)).getDrawable());
	}

	@Test
	public void categoryWithNoStoresListsNone() {
		TestBackend.start();
		// Removing the third store row leaves Bakery empty, which the zero row count confirms.
		BackendServer.data().getAsJsonArray("Stores").remove(2);
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Store Directory");
		host.tap("Bakery");
		assertTrue(host.shown() instanceof ListStoreFragment);
		assertEquals(0, ((ListView) host.current.findViewById(R.id.list_store)).getCount());
	}

	@Test
	public void storeDetailShowsTheStoreAndOpensItsPromotions() {
		Host host = openDirectory();
		host.tap("Coffee Bars");
		host.tap("Espresso Bar");
		assertTrue(host.shown() instanceof DetailStoreFragment);
		// The detail text runs: name, upper-case category, description, the Location label, then
		// the floor's name and code. The store picture is 400 px wide.
		assertTrue(host.texts().contains("Espresso Bar\nCOFFEE BARS\nEspresso, filter and latte art\nLocation\nGround Floor\nG\nGround Floor\n"));
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) host.current.findViewById(R.id.store_pic)).getDrawable();
		assertEquals(400, picture.getBitmap().getWidth());

		host.tap("Store promotions");
		assertTrue(host.shown() instanceof ListStorePromotionFragment);
		// Each promotion row shows a title and a description, and tapping a row opens
		// PromotionFragment.
		assertTrue(host.texts().startsWith("Latte Happy Hour\nAny latte B$1 off, 3pm to 5pm\n"));
		host.tap("Latte Happy Hour");
		assertTrue(host.shown() instanceof PromotionFragment);
		assertTrue(host.texts().contains("Latte Happy Hour"));

		// promotions that arrive while the user is away show on return
		host.back();
		host.back();
		host.current.findViewById(R.id.store_promo_layout).performClick();
		// leaveAndReturn happens while the promotions request is in flight. The list still appears
		// on return.
		host.leaveAndReturn();
		assertTrue(host.shown() instanceof ListStorePromotionFragment);
		// two quick taps list each promotion once
		host.back();
		host.current.findViewById(R.id.store_promo_layout).performClick();
		host.current.findViewById(R.id.store_promo_layout).performClick();
		host.settle();
		// The first and last index of the title match only if it appears exactly once.
		assertEquals(host.texts().indexOf("Latte Happy Hour"), host.texts().lastIndexOf("Latte Happy Hour"));
	}

	@Test
	public void storePromotionWithAVideoOpensThePlayer() {
		TestBackend.start();
		for (JsonElement row : BackendServer.data().getAsJsonArray("Promotions")) {
			JsonObject promo = row.getAsJsonObject();
			if (promo.get("Id").getAsString().equals("promo-latte-hour")) {
				// With Action1 set to play a video, the promotion row starts YoutubeActivity, and
				// its youtubeId extra is the URL's v parameter, "latteArt42".
				promo.addProperty("Action1", "Play youtube video");
				promo.addProperty("YoutubeVideoURL", "https://www.youtube.com/watch?v=latteArt42");
			}
		}
		Host host = new Host().open();
		host.openDrawer();
		host.drawerItem("Store Directory");
		host.tap("Coffee Bars");
		host.tap("Espresso Bar");
		host.tap("Store promotions");
		// the row starts the player
		ListView list = (ListView) host.current.findViewById(R.id.list_store);
		// The row is clicked as position 0 with id 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(YoutubeActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("latteArt42", player.getStringExtra("youtubeId"));
	}

	@Test
	public void storeWithNoPromotionsStaysOnItsDetail() {
		Host host = openDirectory();
		host.tap("Retail");
		host.tap("Bean Shop");
		host.tap("Store promotions");
		assertTrue(host.shown() instanceof DetailStoreFragment);
		// A store with no promotions keeps its detail page, and the spinner ends GONE.
		assertEquals(View.GONE, host.current.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void floorMapShowsEachFloorDragsZoomsAndTurnsWithTheGyroscope() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// The gyroscope must be registered before the map activity starts, or it would have no
		// sensor to listen to.
		shadowOf(sensors).addSensor(gyroscope);
		Host host = openDirectory();
		host.tap("Coffee Bars");
		host.tap("Tea Corner");
		host.tap("Location");
		assertTrue(host.current instanceof MapViewActivity);
		assertTrue(host.texts().contains("Ground Floor\nCoffee bar and bakery\n"));
		// Each floor gets a button at the end of the text, and the ground floor is shown first.
		assertTrue(host.texts().endsWith("floor G\nfloor L1\n"));
		host.tap("floor L1");
		assertTrue(host.texts().contains("Level 1\nBean shop and lounge\nBeans, mugs and quiet seating upstairs\n"));
		ImageView map = (ImageView) host.current.findViewById(R.id.img);
		// Tapping "floor L1" swaps in that floor's texts and its 800 px map bitmap.
		assertEquals(800, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());

		float x = map.getX(), y = map.getY();
		host.touch(R.id.layout_root, MotionEvent.ACTION_DOWN, 100, 200);
		host.touch(R.id.layout_root, MotionEvent.ACTION_MOVE, 150, 230);
		host.touch(R.id.layout_root, MotionEvent.ACTION_UP, 150, 230);
		// A drag from (100, 200) to (150, 230) moves the map by exactly the finger's offset, 50
		// across and 30 down.
		assertEquals(x + 50, map.getX(), 0.01);
		assertEquals(y + 30, map.getY(), 0.01);

		host.touch(R.id.layout_root, MotionEvent.ACTION_DOWN, 100, 200);
		// Two pointers start 100 px apart, spread to 200 px, and then lift.
		host.touch(R.id.layout_root, MotionEvent.ACTION_POINTER_DOWN, 100, 200, 200, 200);
		host.touch(R.id.layout_root, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
		host.touch(R.id.layout_root, MotionEvent.ACTION_POINTER_UP, 50, 200, 250, 200);
		// a quarter turn a second for half a second: 45 degrees
		for (long ms = 1000; ms <= 1500; ms += 100) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
					.setValues(new float[] { 0, 0, (float) (Math.PI / 2) }).setTimestamp(ms * 1000000).build());
		}
		assertEquals(45, host.current.findViewById(R.id.compass).getRotation(), 0.01);
		// mapVectors ignores translation, so the mapped unit vector shows only the matrix's scale
		// (length 1.5) and rotation (45 degrees).
		float[] unit = { 1, 0 };
		map.getImageMatrix().mapVectors(unit);
		assertEquals(1.5, Math.hypot(unit[0], unit[1]), 0.01);
		assertEquals(45, Math.toDegrees(Math.atan2(unit[1], unit[0])), 0.01);
	}
}
