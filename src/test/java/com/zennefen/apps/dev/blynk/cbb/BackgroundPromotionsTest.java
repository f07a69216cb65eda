/*
 * Drives the app through Robolectric with simulated locations, beacon scans and push broadcasts,
 * then checks the promotions table, the latest alert dialog and the posted notifications. Each
 * input goes through a helper: at() feeds a fused location, scan() feeds beacons twice, and push()
 * builds a Parse broadcast. at() and scan() let the host settle so the app's handlers run before
 * the assertions. stored() reads a row back by id as "name, type N", where the tests expect type 0
 * for geofences and Parse pushes, 1 for beacons and 2 for the vendor push. The beacon tests turn
 * on the Bluetooth LE system feature before the app starts.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;

import backend.BackendServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The promotions that arrive without the user: geofences, beacons, pushes, and their restart after boot. Each
// stores a row in the promotions table and shows a dialog (app open) or a notification that opens it.
@RunWith(RobolectricTestRunner.class)
public class BackgroundPromotionsTest {

	@Test
	public void locationInsideAFenceStoresItsPromotionShowsItsDialogAndListsItUnderReceivedOffers() {
		// Received Offers is a signed-in user's
		Host.signIn();
		Host host = Host.launch();
		// The point lies inside the fence with id gf-kiulap, so its promotion is stored as type 0
		// and, with the app open, shown as a dialog.
		at(host, 4.9055, 114.9313);

		assertEquals("Corner Bean Kiulap, type 0", stored("gf-kiulap"));
		assertDialog("Free cookie at Kiulap", "Show this at the Kiulap counter for a free cookie");
		// Cancel only dismisses the dialog; the stored row stays, and it is what the Received
		// Offers list reads.
		host.tap("Cancel");
		host.openDrawer();
		host.drawerItem("Received Offers");
		assertTrue(host.shown() instanceof PromotionListFragment);
		host.tap("Corner Bean Kiulap");
		assertTrue(host.shown() instanceof DisplayPromoFragment);
		host.find("A free butter cookie with any coffee at Corner Bean Kiulap.");
	}

	@Test
	public void locationsOutsideAFenceOrItsValidityDatesStoreNothing() {
		Host host = Host.launch();
		// the waterfront, 2 km from both fences; then inside the Gadong fence, whose offer ended in April 2015
		at(host, 4.8872, 114.9411);
		at(host, 4.9049, 114.9166);

		assertNull(stored("gf-kiulap"));
		assertNull(stored("gf-gadong"));
		// Neither location stores a promotion, so no dialog was shown either and the latest alert
		// dialog stays null.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nearBeaconStoresItsPromotionAndShowsItsDialog() {
		Host host = launchWithBluetoothLE();
		// At 1.0 m the beacon with major 1 and minor 1 is within the counter event's distance.
		scan(host, new IBeacon(UUID, 1, 1, 1.0));

		assertEquals("Counter special, type 1", stored("bev-counter"));
		assertDialog("Counter special", "Add a croissant to any coffee for B$1");
	}

	@Test
	public void eachBeaconEventFiresWithinItsOwnDistanceOnce() {
		Host host = launchWithBluetoothLE();
		scan(host, new IBeacon(UUID, 1, 1, 3.0));
		// At 3.0 m the same beacon is outside the counter event's distance, so nothing is stored;
		// the counter's limit lies between 1.0 and 3.0 m.
		assertNull(stored("bev-counter"));

		scan(host, new IBeacon(UUID, 1, 1, 1.0));
		assertEquals("Counter special, type 1", stored("bev-counter"));
		// the door's event, loaded after the counter's, still fires once the counter's has
		scan(host, new IBeacon(UUID, 1, 2, 3.0));
		// Minor 2 at 3.0 m is the door's beacon, whose event still fires at that distance.
		assertEquals("Welcome in, type 1", stored("bev-door"));
	}

	@Test
	public void aBeaconEventThatWaitsLeavesTheOtherEventsOfTheScanToFire() {
		TestBackend.start();
		JsonObject wait = new JsonObject();
		wait.addProperty("ID", "bae-counter-wait");
		wait.addProperty("ParentID", "bev-counter");
		wait.addProperty("Eventname", "Stays within");
		wait.addProperty("Distance", 0);
		wait.addProperty("Minutes", 5);
		// The waiting event is added to the backend data before the app opens, so it is loaded
		// along with the other beacon events; with Distance 0 and Minutes 5 it holds the counter's
		// offer back.
		BackendServer.data().getAsJsonArray("BeaconActionEvents").add(wait);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Host host = new Host().open();
		// the counter's offer waits five minutes near it; the door's fires in the same scan
		scan(host, new IBeacon(UUID, 1, 1, 1.0), new IBeacon(UUID, 1, 2, 3.0));
		// The counter's beacon is at 1.0 m but its offer waits, so there is no row; the door's
		// event in the same two feeds is not held back by it.
		assertNull(stored("bev-counter"));
		assertEquals("Welcome in, type 1", stored("bev-door"));
	}

	@Test
	public void pushStoresItsActionAndShowsItAndOpeningItRunsTheAction() {
		Host host = Host.launch();
		// RECEIVE with a known action id stores that action under its id and shows its dialog
		// while the app is open.
		host.broadcast(push("com.parse.push.intent.RECEIVE", "act-push-roast"));
		assertEquals("New roast in store, type 0", stored("act-push-roast"));
		assertDialog("New roast in store", "Our autumn roast is here");

		// OPEN of the same action starts PushActivity, which shows the promotion in a
		// PromotionFragment.
		host.broadcast(push("com.parse.push.intent.OPEN", "act-push-roast"));
		assertTrue(host.current instanceof PushActivity);
		assertTrue(host.shown() instanceof PromotionFragment);
	}

	@Test
	public void pushOfAnUnknownActionStoresAndShowsNothing() {
		Host host = Host.launch();
		host.broadcast(push("com.parse.push.intent.RECEIVE", "act-none"));
		assertNull(stored("act-none"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		host.broadcast(push("com.parse.push.intent.OPEN", "act-none"));
		// An unknown action stores nothing and shows no dialog; OPEN then gives only a toast whose
		// text starts with Error!.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
	}

	/** A Parse push as its receiver gets it: the payload's Data is a JSON text inside the JSON. */
	private static Intent push(String action, String actionId) {
		// The inner payload carries the action id twice, once as Action and once as Data.id.
		String data = "{\"alertMsg\": \"Have a look\", \"Action\": \"" + actionId + "\", \"Data\": {\"id\": \"" + actionId + "\"}}";
		// Escaping every quote turns the inner JSON into a single string value, so the receiver
		// must parse Data a second time; for example {"id": becomes {\"id\": inside the outer
		// text.
		return new Intent(action).putExtra("com.parse.Data", "{\"alert\": \"Have a look\", \"Data\": \"" + data.replace("\"", "\\\"") + "\"}");
	}

	@Test
	public void bootRestartsGeofencesAndBeaconsWhoseOffersThenComeAsNotifications() {
		// With BeaconEnabled on the company and the Bluetooth LE feature set, the boot is expected
		// to start both the geofence services and the beacon services.
		TestBackend.company().addProperty("BeaconEnabled", true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Host host = new Host().open();
		// After the reboot the offers are checked as notifications rather than dialogs; each
		// notification's intent names DisplayPromoActivity with the promotion id and its source.
		host.reboot();
		assertTrue(host.startedServices.containsAll(Arrays.asList("LoadGeofenceService", "RunGeofenceService", "MyBLEService", "SimpleBeaconService")));

		at(host, 4.9055, 114.9313);
		assertEquals("Corner Bean Kiulap, type 0", stored("gf-kiulap"));
		// The type extra names the source: geofence here, and iBeacon for the beacon below.
		assertEquals(".DisplayPromoActivity gf-kiulap geofence", notification("Free cookie at Kiulap"));
		scan(host, new IBeacon(UUID, 1, 1, 1.0));
		assertEquals(".DisplayPromoActivity bev-counter iBeacon", notification("Counter special"));
	}

	@Test
	public void vendorPushStoresItsAction() {
		Host host = Host.launch();
		String promo = "{\"offer\": {\"client_payload\": {\"data\": {\"id\": \"act-push-roast\"}}}}";
		// A c2dm RECEIVE in the app's own package category with is_notiphi set to 1 takes the
		// vendor path; its promo is a JSON text nested as a string inside data.
		host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.current.getPackageName())
				.putExtra("is_notiphi", "1").putExtra("data", "{\"promo\": \"" + promo.replace("\"", "\\\"") + "\"}"));
		// The vendor path stores the same action as the Parse push, but with type 2.
		assertEquals("New roast in store, type 2", stored("act-push-roast"));
	}

	/** What tapping the notification with this title opens: the activity, with the promotion and its type. */
	private static String notification(String title) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification whose title matches is read; its content PendingIntent is
		// unwrapped to the Intent it would send.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				Intent open = shadowOf(n.contentIntent).getSavedIntent();
				return open.getComponent().getShortClassName() + " " + open.getStringExtra("ID") + " " + open.getStringExtra("type");
			}
		}
		// null when no posted notification has this title.
		return null;
	}

	/**
	 * Every beacon in these tests carries this proximity UUID; major and minor tell the counter
	 * (1, 1) from the door (1, 2).
	 */
	private static final String UUID = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";

	private static Host launchWithBluetoothLE() {
		// Set before launch so the app finds Bluetooth LE present when it starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		return Host.launch();
	}

	/** Two scans that see these beacons: the first reports the region's entry, the second ranges them. */
	private static void scan(Host host, IBeacon... beacons) {
		for (int i = 0; i < 2; i++) {
			IBeaconManager.feedBeacons(RuntimeEnvironment.getApplication(), Arrays.asList(beacons));
			// Settling after each feed lets the first feed's region entry be handled before the
			// second feed ranges the beacons.
			host.settle();
		}
	}

	private static void assertDialog(String title, String message) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, dialog.getTitle());
		assertEquals(message, dialog.getMessage());
	}

	private static void at(Host host, double latitude, double longitude) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationServices.feedLocation(RuntimeEnvironment.getApplication(), location);
		// The host settles after the location is fed, so the fence check has run before the caller
		// asserts.
		host.settle();
	}

	/** The stored promotion with this id, read as Received offers reads it: its name and type, or null. */
	private static String stored(String id) {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new PromoDatabaseHandler(app).getReadableDatabase();
		// The table name comes from PromoDatabaseHandler for this context, and the id is bound as
		// a query parameter rather than joined into the SQL.
		Cursor c = db.rawQuery("SELECT name, type FROM " + PromoDatabaseHandler.getDBTableName(app) + " WHERE id = ?", new String[] { id });
		// No matching row gives null; otherwise the result is the name and the integer type, e.g.
		// "Counter special, type 1".
		String row = c.moveToNext() ? c.getString(0) + ", type " + c.getInt(1) : null;
		c.close();
		return row;
	}
}
