package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The promotions that arrive without the user: geofences, beacons, pushes, and their restart after boot. Each
// stores a row in the promotions table and shows a dialog (app open) or a notification that opens it.
@RunWith(RobolectricTestRunner.class)
public class BackgroundPromotionsTest {

	@Test
	public void locationInsideAFenceStoresItsPromotionAndShowsItsDialog() {
		Host host = Host.launch();
		at(host, 4.9055, 114.9313);

		assertEquals("Corner Bean Kiulap, type 0", stored("gf-kiulap"));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Free cookie at Kiulap", dialog.getTitle());
		assertEquals("Show this at the Kiulap counter for a free cookie", dialog.getMessage());
	}

	private static void at(Host host, double latitude, double longitude) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationServices.feedLocation(RuntimeEnvironment.getApplication(), location);
		host.settle();
	}

	/** The stored promotion with this id, read as Received offers reads it: its name and type, or null. */
	private static String stored(String id) {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new PromoDatabaseHandler(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT name, type FROM " + PromoDatabaseHandler.getDBTableName(app) + " WHERE id = ?", new String[] { id });
		String row = c.moveToNext() ? c.getString(0) + ", type " + c.getInt(1) : null;
		c.close();
		return row;
	}
}
