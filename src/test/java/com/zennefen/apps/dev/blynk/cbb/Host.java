package com.zennefen.apps.dev.blynk.cbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.slidingmenu.NavDrawerItem;

import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.GetFromJSON;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Robolectric as the app's host: starts what the app starts, runs the main looper (its clock moves on 50 ms a
// step) and waits for the background threads until the app settles, and reads the screen.
class Host {

	Activity current;
	private static Throwable crash;
	private ActivityController<? extends Activity> controller;
	// the activities under the current one, and the request of each activity started for a result
	private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	// Robolectric only records a started service; these classes are run when the app starts them
	private final Set<String> services = new HashSet<>();
	private int servicesSeen;

	/** Starts the backend stand-in afresh and the app. */
	static Host launch() {
		TestBackend.start();
		return new Host().open();
	}

	/** Starts the manifest's launcher activity, as a tap on the app's icon does. */
	Host open() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		start(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		settle();
		return this;
	}

	Host() {
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
	}

	/** Runs the services of these classes when the app starts them. */
	Host runServices(Class<?>... types) {
		for (Class<?> type : types) services.add(type.getName());
		return this;
	}

	void start(Intent intent) {
		start(intent, -1);
	}

	private void start(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> previous = controller;
			controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
			current = controller.get();
			if (requestCode >= 0) requests.put(current, intent);
			if (previous != null) {
				previous.pause().stop();
				if (previous.get().isFinishing()) previous.destroy();
				else below.push(previous);
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				while (!below.isEmpty()) below.pop().destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs until nothing has moved for three seconds of the app's clock; a crash on any thread fails. */
	void settle() {
		settleQuietly();
		if (crash != null) throw new AssertionError("the app crashed", crash);
	}

	private void settleQuietly() {
		int quiet = 0;
		for (int step = 0; step < 2000 && quiet < 60; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runStartedServices();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			int requestCode = next == null ? -1 : shadowOf(current).getNextStartedActivityForResult().requestCode;
			if (next != null && next.getComponent() != null) {
				start(next, requestCode);
				quiet = 0;
			} else if (current.isFinishing() && !below.isEmpty()) {
				returnToCaller();
				quiet = 0;
			} else if (busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR) || busy(imageExecutor())) {
				quiet = 0;
			} else {
				quiet++;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void runStartedServices() {
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		for (; servicesSeen < started.size(); servicesSeen++) {
			Intent intent = started.get(servicesSeen);
			if (intent.getComponent() == null || !services.contains(intent.getComponent().getClassName())) continue;
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, servicesSeen + 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// a finished activity hands its result to the one under it, which comes back to the front
	private void returnToCaller() {
		Activity finished = current;
		controller.pause().stop().destroy();
		controller = below.pop();
		current = controller.get();
		controller.restart();
		Intent request = requests.remove(finished);
		if (request != null) shadowOf(current).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		controller.resume().windowFocusChanged(true);
	}

	/** What a user sees: the activity, the fragment in its frame_container, the visible texts. */
	String screen() {
		Fragment fragment = current instanceof FragmentActivity ? shown() : null;
		return "Activity: " + current.getClass().getSimpleName() + "\nFragment: "
				+ (fragment == null ? "-" : fragment.getClass().getSimpleName()) + "\n" + texts();
	}

	/** Opens the drawer with the action bar's menu button, going back first from pages that have none. */
	void openDrawer() {
		for (int i = 0; i < 5 && !current.findViewById(R.id.sliding_icon).isShown(); i++) back();
		click(R.id.sliding_icon);
	}

	/** Taps the drawer entry with this title. */
	void drawerItem(String title) {
		ExpandableListView list = (ExpandableListView) current.findViewById(R.id.list_slidermenu);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (title.equals(((NavDrawerItem) adapter.getChild(g, c)).getTitle())) {
					int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.setSelection(position);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					View row = list.getChildAt(position - list.getFirstVisiblePosition());
					int[] at = new int[2];
					row.getLocationOnScreen(at);
					if (!row.isShown() || at[0] < 0 || at[0] >= current.getResources().getDisplayMetrics().widthPixels) {
						throw new AssertionError("drawer item not on screen: " + title);
					}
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

	/** The view that shows this text on the screen, or else in a dialog shown over it. */
	View find(String text) {
		View view = find(current.getWindow().getDecorView(), text);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; view == null && i >= 0; i--) {
			if (dialogs.get(i).isShowing()) view = find(dialogs.get(i).getWindow().getDecorView(), text);
		}
		if (view == null) throw new AssertionError("no visible text " + text);
		return view;
	}

	/** Swipes the row that shows rowText to its next page, as a finger does, and taps the text there. */
	void swipeRow(String rowText, String text) {
		View view = find(rowText);
		while (!(view instanceof ViewPager)) view = (View) view.getParent();
		ViewPager pager = (ViewPager) view;
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		settle();
		view = find(pager, text);
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
		settle();
	}

	/** Stores the data's user as signed in, as the sign-in page does with the backend's reply. */
	static void signIn(String userId) {
		for (JsonElement user : BackendServer.data().getAsJsonArray("Users")) {
			if (user.getAsJsonObject().get("Id").getAsString().equals(userId)) {
				try {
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
			Product product = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(row, Product.class);
			SelectedProductAttributes attribute = new SelectedProductAttributes();
			attribute.producttId = productId;
			attribute.attributeName = "Select";
			attribute.attributeValue = option;
			attribute.dynamicAttributeId = productId + "-" + option;
			product.mapAttributes = new HashMap<>();
			product.mapAttributes.put("attrID0", attribute);
			product.attributes = attribute.dynamicAttributeId;
			product.weight = weight;
			List<Product> cart = Util.getCartListFromPreference(app, BlankActivity.COMPANY_ID);
			if (cart == null) cart = new ArrayList<>();
			for (int i = 0; i < units; i++) cart.add(product);
			app.getSharedPreferences(Flag.PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString(Flag.LIST_SHOPPING_CART + "_" + BlankActivity.COMPANY_ID, Util.getGson().toJson(cart)).commit();
		}
	}

	private static View find(View view, String text) {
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

	void back() {
		current.onBackPressed();
		settle();
	}

	void click(int id) {
		View view = current.findViewById(id);
		if (!view.isShown()) throw new AssertionError("not shown: " + current.getResources().getResourceEntryName(id));
		view.performClick();
		settle();
	}

	/** Drags the list up to its last row, as a finger does: rows that leave come back bound to other items. */
	void scrollToEnd(int listId) {
		AbsListView list = (AbsListView) current.findViewById(listId);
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
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag(tag);
	}

	Fragment shown() {
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The texts of the visible TextViews, in layout order. */
	String texts() {
		StringBuilder out = new StringBuilder();
		collect(current.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// a closed drawer sits beside the screen
		if (view.getVisibility() != View.VISIBLE || at[0] >= view.getResources().getDisplayMetrics().widthPixels) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static boolean busy(ThreadPoolExecutor executor) {
		return executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
	}

	private static ThreadPoolExecutor imageExecutor() {
		try {
			Field field = ImageLoader.class.getDeclaredField("executor");
			field.setAccessible(true);
			return (ThreadPoolExecutor) field.get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
