package com.zennefen.apps.dev.blynk.cbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Robolectric as the app's host: starts what the app starts, runs the main looper (its clock moves on 50 ms a
// step) and waits for the background threads until the app settles, and reads the screen.
class Host {

	Activity current;
	private ActivityController<? extends Activity> controller;

	/** Starts the backend stand-in afresh and the manifest's launcher activity. */
	static Host launch() {
		TestBackend.start();
		Host host = new Host();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		host.start(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		host.settle();
		return host;
	}

	void start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> previous = controller;
			controller = Robolectric.buildActivity(type, intent).setup();
			current = controller.get();
			if (previous != null) {
				previous.pause().stop();
				if (previous.get().isFinishing()) previous.destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs until nothing has moved for three seconds of the app's clock. */
	void settle() {
		int quiet = 0;
		for (int step = 0; step < 2000 && quiet < 60; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				start(next);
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

	/** What a user sees: the activity, the fragment in its frame_container, the visible texts. */
	String screen() {
		Fragment fragment = current instanceof FragmentActivity ? shown() : null;
		return "Activity: " + current.getClass().getSimpleName() + "\nFragment: "
				+ (fragment == null ? "-" : fragment.getClass().getSimpleName()) + "\n" + texts();
	}

	void click(int id) {
		View view = current.findViewById(id);
		view.performClick();
		settle();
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
		if (view.getVisibility() != View.VISIBLE) return;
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
