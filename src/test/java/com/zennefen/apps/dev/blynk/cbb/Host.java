package com.zennefen.apps.dev.blynk.cbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.slidingmenu.NavDrawerItem;

import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Robolectric as the app's host: starts what the app starts, runs the main looper (its clock moves on 50 ms a
// step) and waits for the background threads until the app settles, and reads the screen.
class Host {

	Activity current;
	/** What the app asked of other apps (camera, gallery, mail), oldest first. */
	final List<Intent> others = new ArrayList<>();
	private static Throwable crash;
	private ActivityController<? extends Activity> controller;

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

	void start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> previous = controller;
			controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
			current = controller.get();
			if (previous != null) {
				previous.pause().stop();
				if (previous.get().isFinishing()) previous.destroy();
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
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				start(next);
				quiet = 0;
			} else if (next != null) {
				others.add(next);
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

	/** Finds the visible text in the dialog on top, else in the activity. */
	View find(String text) {
		View view = dialog() == null ? null : find(dialog().getWindow().getDecorView(), text);
		if (view == null) view = find(current.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no visible text " + text);
		return view;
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

	/** Touches the view with this id, as a finger down and up on it does. */
	void touch(int id) {
		View view = current.findViewById(id);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}

	/** Types the text into the shown field with this id. */
	void type(int id, String text) {
		TextView field = (TextView) current.findViewById(id);
		if (!field.isShown()) throw new AssertionError("not shown: " + current.getResources().getResourceEntryName(id));
		field.setText(text);
	}

	/** The dialog on top of the screen, or null. */
	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Answers the last request to another app, as that app does when it finishes. */
	void answer(int resultCode, Intent data) {
		shadowOf(current).receiveResult(others.get(others.size() - 1), resultCode, data);
		settle();
	}

	void click(int id) {
		View view = current.findViewById(id);
		if (!view.isShown()) throw new AssertionError("not shown: " + current.getResources().getResourceEntryName(id));
		view.performClick();
		settle();
	}

	Fragment fragment(String tag) {
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag(tag);
	}

	Fragment shown() {
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The texts of the visible TextViews, in layout order, then those of the dialog on top. */
	String texts() {
		StringBuilder out = new StringBuilder();
		collect(current.getWindow().getDecorView(), out);
		if (dialog() != null) collect(dialog().getWindow().getDecorView(), out);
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
