/*
 * Plays the Android system around the app under Robolectric, so tests act like a user and watch
 * what the app starts. Activities and services the app starts are queued by Robolectric and picked
 * up in settle(): the top activity is held in controller and current, the ones it was started over
 * wait in below, and services run by class name until they are stopped. Every user action (click,
 * tap, back, broadcast and the like) ends in settle(), which steps the main looper, delivers one
 * queued start a step, returns to the activity below a finished one, and waits for the AsyncTask
 * and ImageLoader pools, failing if any thread crashed. The other methods find views by their
 * visible text, feed input such as touches, camera frames, locations, notifications and browser
 * redirects, and seed preferences from BackendServer's data.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.zennefen.apps.dev.blynk.cbb.slidingmenu.NavDrawerItem;
import backend.BackendServer;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;

import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.GetFromJSON;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;

// Robolectric as the app's host: starts what the app starts, runs the main looper (its clock moves on 50 ms a
// step) and waits for the background threads until the app settles, and reads the screen.
class Host {

	/**
	 * The activity on top; start and returnBelow keep it equal to controller.get().
	 */
	Activity current;
	/** The services the app started, by simple class name, in the order of their starts. */
	final List<String> startedServices = new ArrayList<>();
	/** What the app asked of other apps (camera, gallery, mail), oldest first. */
	final List<Intent> others = new ArrayList<>();
	/**
	 * Static because the default uncaught-exception handler is process-wide; the constructor
	 * clears it so an earlier test's crash does not fail the next one.
	 */
	private static Throwable crash;
	private ActivityController<? extends Activity> controller;
	/**
	 * Keyed by full class name; one controller a class, so a second start reuses the running
	 * service.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	// the activities that the current one was started over, the latest first
	private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();

	/** Starts the backend stand-in afresh and the app. */
	static Host launch() {
		TestBackend.start();
		return new Host().open();
	}

	/** Starts the manifest's launcher activity, as a tap on the app's icon does. */
	Host open() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The intent is the manifest's launcher entry; settle then runs whatever the launcher
		// activity starts as it comes up.
		start(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		settle();
		return this;
	}

	/** Stores a signed-in user (the seed user Ana), as signing in does. */
	static void signIn() {
		TestBackend.start();
		signIn("user-1");
	}

	Host() {
		crash = null;
		// Records the latest uncaught exception from any thread; settle() turns it into a failure.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		// the device's media player: every source that the app hands it lasts a minute and prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	void start(Intent intent) {
		try {
			// The class comes from the intent's explicit component; a class that is not an
			// Activity throws ClassCastException.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> previous = controller;
			// setup() takes the new activity through create, start and resume, and window focus is
			// then given as to the foreground window.
			controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
			current = controller.get();
			if (previous != null) {
				// The earlier activity is stopped; if it called finish() it is destroyed,
				// otherwise it is kept for Back or a result.
				previous.pause().stop();
				if (previous.get().isFinishing()) previous.destroy();
				else below.push(previous);
			}
			// A task cleared by the intent drops every kept activity, so Back can no longer return
			// to them.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				while (!below.isEmpty()) below.pop().destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a service that the app started, as the system does: created once, then one start command a start. */
	private void run(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		try {
			if (service == null) {
				// Created only on the first start of that class, as the system does.
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Only the simple name is recorded, for example "a.b.SyncService" gives "SyncService".
		startedServices.add(name.substring(name.lastIndexOf('.') + 1));
		// The start id is the count of all starts so far across every service, so the third start
		// recorded by this host gets id 3.
		service.withIntent(intent).startCommand(0, startedServices.size());
	}

	/** Destroys the services that were stopped or stopped themselves. */
	private boolean endStoppedServices() {
		boolean ended = false;
		Intent stop;
		// Drains every stopService the app called; a stop for a service not running still counts
		// as movement for settle.
		while ((stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(stop.getComponent().getClassName());
			if (service != null) end(service);
			ended = true;
		}
		Iterator<ServiceController<? extends Service>> it = services.values().iterator();
		while (it.hasNext()) {
			ServiceController<? extends Service> service = it.next();
			// Services that called stopSelf are found by polling each running one.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				it.remove();
				end(service);
				ended = true;
			}
		}
		return ended;
	}

	// as on a device, a service that ends takes the receivers that it registered (its own inner classes) with it
	private static void end(ServiceController<? extends Service> service) {
		service.destroy();
		// The trailing '$' limits the match to the service's nested and anonymous classes, not to
		// other classes whose names merely begin the same.
		String owner = service.get().getClass().getName() + "$";
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver().getClass().getName().startsWith(owner)) RuntimeEnvironment.getApplication().unregisterReceiver(w.getBroadcastReceiver());
		}
	}

	/** The device restarts: the app's screen and services end, then the system sends BOOT_COMPLETED. */
	void reboot() {
		controller.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services.values()) end(service);
		services.clear();
		// the services that the ended ones stopped are gone already
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
		}
		// Cleared so the record shows only what starts after the boot.
		startedServices.clear();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	/** Sends a broadcast to the receivers that the app declares or registers, as the system or a push service does. */
	void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers may start services or activities, which only settle delivers.
		settle();
	}

	/** Runs until nothing has moved for three seconds of the app's clock; a crash on any thread fails. */
	void settle() {
		// Runs first, then fails if any thread crashed, so the cause reaches the test as the
		// AssertionError's cause.
		settleQuietly();
		if (crash != null) throw new AssertionError("the app crashed", crash);
	}

	private void settleQuietly() {
		// Counts consecutive idle 50 ms steps: 60 of them make the three quiet seconds; the
		// 2000-step cap ends the loop after 100 s of app clock, even if the app is still busy,
		// without failing.
		int quiet = 0;
		for (int step = 0; step < 2000 && quiet < 60; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// a service that the app started comes up before an activity that it started after it
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// One start is handled a step; the activity queue is read only when no service is
			// pending.
			Intent next = service == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
			if (service != null) {
				run(service);
				quiet = 0;
			} else if (next != null && next.getComponent() != null) {
				start(next);
				quiet = 0;
			} else if (next != null) {
				others.add(next);
			} else if (endStoppedServices()) {
				quiet = 0;
			} else if (current.isFinishing() && !below.isEmpty()) {
				returnBelow();
				quiet = 0;
			} else if (busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR) || busy(imageExecutor())) {
				quiet = 0;
			} else {
				quiet++;
			}
			try {
				// Real time for background threads, since the main looper's clock only moves in
				// idleFor.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Back to the activity below the finished one, with the result the finished one set. */
	private void returnBelow() {
		// The finished activity is popped off before its result is read, so current is the one
		// that receives it.
		ActivityController<? extends Activity> finished = controller;
		controller = below.pop();
		current = controller.get();
		finished.pause();
		controller.restart();
		ShadowActivity result = shadowOf(finished.get());
		try {
			// The finished activity's own intent is given as the request; receiveResult throws
			// NullPointerException when no request matches, so activities not started for a result
			// get nothing.
			shadowOf(current).receiveResult(finished.get().getIntent(), result.getResultCode(), result.getResultIntent());
		} catch (NullPointerException e) {
			// it was not started for a result
		}
		controller.resume().windowFocusChanged(true);
		// Destroyed only after the activity below has resumed, as on a device.
		finished.stop().destroy();
	}

	/** Holds an EAN-13 barcode before the camera: the preview starts on its surface and the camera sends a frame of it. */
	void showToCamera(String ean) throws Exception {
		// The preview view is the first child of cameraPreview.
		SurfaceView preview = (SurfaceView) ((ViewGroup) current.findViewById(R.id.cameraPreview)).getChildAt(0);
		// A surface change of 480×640 is what starts the app's camera preview.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
		// The app's camera lives in its private mCamera field, read by reflection.
		Field field = current.getClass().getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(current);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// a grey frame (Y plane, then the colour planes) with the code drawn across its top half
		BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, size.width, size.height / 2);
		// A 4:2:0 frame holds width×height bytes of luma plus half as many of colour; a 640×480
		// preview gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 200);
		for (int y = 0; y < code.getHeight(); y++) {
			// Only the luma rows are written: 0 (black) where a bar is set and 255 (white)
			// elsewhere.
			for (int x = 0; x < code.getWidth(); x++) frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
		}
		// Delivers the frame to the app's preview callback, as the camera does.
		shadowOf(camera).invokePreviewCallback(frame);
		settle();
	}

	/** What a user sees: the activity, the fragment in its frame_container, the visible texts. */
	String screen() {
		// Only a FragmentActivity has frame_container to read; other activities show "-".
		Fragment fragment = current instanceof FragmentActivity ? shown() : null;
		return "Activity: " + current.getClass().getSimpleName() + "\nFragment: "
				+ (fragment == null ? "-" : fragment.getClass().getSimpleName()) + "\n" + texts();
	}

	/** Opens the drawer with the action bar's menu button, going back first from pages that have none. */
	void openDrawer() {
		// At most five Backs; after that the click fails if the menu button is still hidden.
		for (int i = 0; i < 5 && !current.findViewById(R.id.sliding_icon).isShown(); i++) back();
		click(R.id.sliding_icon);
	}

	/** Taps the drawer entry with this title. */
	void drawerItem(String title) {
		// Only child entries are searched; group headers never match.
		ExpandableListView list = (ExpandableListView) current.findViewById(R.id.list_slidermenu);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (title.equals(((NavDrawerItem) adapter.getChild(g, c)).getTitle())) {
					// The flat position counts the group rows and the children of expanded groups
					// above the entry.
					int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.setSelection(position);
					// Lets the list lay out the scrolled rows before one is taken by its position.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					// Row views exist only for visible positions, so the index is relative to the
					// first one shown.
					View row = list.getChildAt(position - list.getFirstVisiblePosition());
					int[] at = new int[2];
					row.getLocationOnScreen(at);
					// A row laid out beside the screen, as in a closed drawer, is not tappable and
					// fails.
					if (!row.isShown() || at[0] < 0 || at[0] >= current.getResources().getDisplayMetrics().widthPixels) {
						throw new AssertionError("drawer item not on screen: " + title);
					}
					// Clicking through the list calls the drawer's item listener with the entry's
					// child id.
					list.performItemClick(row, position, adapter.getChildId(g, c));
					settle();
					return;
				}
			}
		}
		throw new AssertionError("no drawer item " + title);
	}

	/** Taps the visible text, as a finger on it does: the nearest clickable view that holds it gets the click. */
	void tap(String text) {
		View view = find(text);
		while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		settle();
	}

	/** Scrolls the list until a row shows this text, as a swipe does. */
	void scrollTo(int listId, String text) {
		ListView list = (ListView) current.findViewById(listId);
		// Tries one position after another until the text is shown anywhere in the window; after
		// the last row it stops without failing.
		for (int i = 0; i < list.getCount() && find(current.getWindow().getDecorView(), text) == null; i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Taps the page of the fragment shown, away from its texts: the outermost view that listens for taps. */
	void tapPage() {
		View page = shown().getView();
		while (!page.hasOnClickListeners() && page instanceof ViewGroup) page = ((ViewGroup) page).getChildAt(0);
		page.performClick();
		settle();
	}

	/** Picks an item of the action bar's options menu. */
	void menuItem(int id) {
		// clickMenuItem returns false when the menu has no such item.
		if (!shadowOf(current).clickMenuItem(id)) throw new AssertionError("no menu item " + current.getResources().getResourceEntryName(id));
		settle();
	}

	/** Taps the posted notification with this title. */
	void notification(String title) throws PendingIntent.CanceledException {
		NotificationManager manager = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
				// Sends the notification's content intent, as a tap on it does; settle then
				// delivers what it starts.
				n.contentIntent.send();
				settle();
				return;
			}
		}
		throw new AssertionError("no notification " + title);
	}

	/** Finds the visible text in the dialog on top, else in the activity. */
	View find(String text) {
		View view = null;
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dialogs are searched latest first and only while showing, so the top dialog's text wins
		// over the activity's.
		for (int i = dialogs.size() - 1; view == null && i >= 0; i--) {
			if (dialogs.get(i).isShowing()) view = find(dialogs.get(i).getWindow().getDecorView(), text);
		}
		if (view == null) view = find(current.getWindow().getDecorView(), text);
		// The failure lists the whole screen to show what was visible instead.
		if (view == null) throw new AssertionError("no visible text " + text + "\n" + screen());
		return view;
	}

	/** Swipes the row that shows rowText to its next page, as a finger does, and taps the text there. */
	void swipeRow(String rowText, String text) {
		View view = find(rowText);
		while (!(view instanceof ViewPager)) view = (View) view.getParent();
		ViewPager pager = (ViewPager) view;
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		settle();
		// The second text is searched only inside that pager.
		view = find(pager, text);
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
		settle();
	}

	/** Stores the data's user as signed in, as the sign-in page does with the backend's reply. */
	static void signIn(String userId) {
		// A user id missing from the data stores nothing and does not fail.
		for (JsonElement user : BackendServer.data().getAsJsonArray("Users")) {
			if (user.getAsJsonObject().get("Id").getAsString().equals(userId)) {
				try {
					// The user is built from the data row's JSON as the sign-in reply would give
					// it, then kept in preferences.
					Util.saveUserToPreference(RuntimeEnvironment.getApplication(), GetFromJSON.getUser(new JSONObject(user.toString())));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * Puts units of the data's product into the stored cart as the product page does: one element a unit, with the
	 * option chosen there as its attribute and the weight of that variant.
	 */
	static void addToCart(String productId, String option, float weight, int units) {
		Context app = RuntimeEnvironment.getApplication();
		for (JsonElement row : BackendServer.data().getAsJsonArray("Products")) {
			if (!row.getAsJsonObject().get("Id").getAsString().equals(productId)) continue;
			// Gson's UPPER_CAMEL_CASE policy maps each Java field to a capitalised key, so field
			// id reads "Id".
			Product product = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(row, Product.class);
			SelectedProductAttributes attribute = new SelectedProductAttributes();
			attribute.producttId = productId;
			attribute.attributeName = "Select";
			attribute.attributeValue = option;
			// The attribute id joins product and option, so product "p1" with option "Large" gives
			// "p1-Large".
			attribute.dynamicAttributeId = productId + "-" + option;
			product.mapAttributes = new HashMap<>();
			product.mapAttributes.put("attrID0", attribute);
			product.attributes = attribute.dynamicAttributeId;
			product.weight = weight;
			// The stored cart, or a new one when none is stored, gets the units appended.
			List<Product> cart = Util.getCartListFromPreference(app, BlankActivity.COMPANY_ID);
			if (cart == null) cart = new ArrayList<>();
			// Each unit is its own element of the same product, so three units add three equal
			// elements.
			for (int i = 0; i < units; i++) cart.add(product);
			// commit() writes at once, so the app reads the cart on its next start; the key is
			// LIST_SHOPPING_CART, "_" and the company id.
			app.getSharedPreferences(Flag.PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString(Flag.LIST_SHOPPING_CART + "_" + BlankActivity.COMPANY_ID, Util.getGson().toJson(cart)).commit();
		}
	}

	private static View find(View view, String text) {
		// A hidden view hides its whole subtree; the search is depth-first and the text must match
		// the view's whole text.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The browser opens the page the app sent it to; its redirect to an app's scheme comes back to the open activity. */
	void browse() throws IOException {
		// The page is the data of the last intent sent to another app, fetched over a real HTTP
		// connection.
		HttpURLConnection page = (HttpURLConnection) new URL(others.get(others.size() - 1).getDataString()).openConnection();
		// Redirects are not followed, so the Location header holds the redirect target.
		page.setInstanceFollowRedirects(false);
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		back.addCategory(Intent.CATEGORY_BROWSABLE);
		// The redirect must resolve to the open activity's class through its intent filters.
		ResolveInfo target = current.getPackageManager().resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY);
		if (target == null || !target.activityInfo.name.equals(current.getClass().getName())) {
			throw new AssertionError("the open activity takes no " + back.getData());
		}
		// Delivered to the running activity as a new intent, not as a fresh start.
		controller.newIntent(back);
		settle();
	}

	/** Touches the view with this id, one finger at each x, y pair, in the MotionEvent action given (down, move, up...). */
	void touch(int id, int action, float... xy) {
		// Coordinates come in x, y pairs; an odd last value is ignored.
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Finger i gets pointer id i; both event times are 0.
		current.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Gives the device a last known GPS fix, as its location service holds one. */
	void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Marked with the current time so the fix reads as fresh.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) current.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	void back() {
		// Settling after Back lets a finishing activity give way to the one below.
		current.onBackPressed();
		settle();
	}

	/** The user leaves the app with Home and comes back to it: the screen stops, then starts again. */
	void leaveAndReturn() {
		controller.pause().stop();
		// Settling between stop and restart lets work that the stop queued run while the app is
		// away.
		settle();
		controller.restart().resume().windowFocusChanged(true);
		settle();
	}

	/** Touches the view with this id, as a finger down and up on it does. */
	void touch(int id) {
		View view = current.findViewById(id);
		// The event's x is 1 and its y is 0, near the view's top-left corner.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}

	/** Types the text into the shown field with this id. */
	void type(int id, String text) {
		TextView field = (TextView) current.findViewById(id);
		// The text is set directly, without key events.
		if (!field.isShown()) throw new AssertionError("not shown: " + current.getResources().getResourceEntryName(id));
		field.setText(text);
	}

	/** The dialog on top of the screen, or null. */
	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it still shows.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Answers the last request to another app, as that app does when it finishes. */
	void answer(int resultCode, Intent data) {
		// The last intent sent to another app is taken as the request being answered.
		shadowOf(current).receiveResult(others.get(others.size() - 1), resultCode, data);
		settle();
	}

	void click(int id) {
		View view = current.findViewById(id);
		// A hidden view fails rather than take a click a user could not make.
		if (!view.isShown()) throw new AssertionError("not shown: " + current.getResources().getResourceEntryName(id));
		view.performClick();
		settle();
	}

	/** Drags the list up to its last row, as a finger does: rows that leave come back bound to other items. */
	void scrollToEnd(int listId) {
		AbsListView list = (AbsListView) current.findViewById(listId);
		// Scrolls half the list's height at a time, settling between, for at most 20 drags, until
		// the last row is visible.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
			settle();
		}
	}

	/** Types into the field, replacing what it holds. */
	void setText(int id, String text) {
		((TextView) current.findViewById(id)).setText(text);
	}

	Fragment fragment(String tag) {
		// The activity must be a FragmentActivity; otherwise the cast throws.
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag(tag);
	}

	Fragment shown() {
		// Reads the fragment in frame_container, the slot where the app shows its pages.
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The texts of the visible TextViews, in layout order, then those of the dialog on top. */
	String texts() {
		StringBuilder out = new StringBuilder();
		collect(current.getWindow().getDecorView(), out);
		// The top dialog's texts follow the activity's.
		if (dialog() != null) collect(dialog().getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// a closed drawer sits beside the screen
		if (view.getVisibility() != View.VISIBLE || at[0] >= view.getResources().getDisplayMetrics().widthPixels) return;
		// Empty TextViews are left out, so no blank lines appear.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static boolean busy(ThreadPoolExecutor executor) {
		// A missing executor counts as idle.
		return executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
	}

	private static ThreadPoolExecutor imageExecutor() {
		try {
			// ImageLoader keeps its pool in a static field named executor, read by reflection; if
			// that fails, image loading is not waited for.
			Field field = ImageLoader.class.getDeclaredField("executor");
			field.setAccessible(true);
			return (ThreadPoolExecutor) field.get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
