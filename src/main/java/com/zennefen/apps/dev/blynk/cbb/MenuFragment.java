/*
 * Builds the sliding menu's view and closes the host drawer when the blank area of the menu is
 * touched.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MenuFragment extends Fragment {
	SlidingMenuActivity activity;
	View mainView;
	private final String TAG = "MenuFragment";
	boolean isTouching = false;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		// The cast requires the host to be a SlidingMenuActivity; any other host throws
		// ClassCastException here.
		activity = (SlidingMenuActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {
		super.onCreateView(inflater, container, b);

		// With a non-null container, this two-argument inflate attaches the layout to container
		// and returns container itself, so mainView is the container.
		mainView = inflater
				.inflate(R.layout.custom_menu_layout, container);

		View blankSpace = mainView.findViewById(R.id.black_space);

		blankSpace.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.e(TAG, "Touching menu Fragment blank space");
				// isTouching makes one press close the drawer only once: ACTION_DOWN sets it and
				// only ACTION_UP resets it. Every event returns true, so the blank space consumes
				// all touches.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if (!isTouching) {
						isTouching = true;
						activity.closeCustomDrawer();
					}

					return true;
				case MotionEvent.ACTION_UP:
					isTouching = false;
					return true;
				case MotionEvent.ACTION_CANCEL:
					return true;
				case MotionEvent.ACTION_MOVE:
					return true;
				default:
					return true;
				}
			}
		});

		return mainView;
	}
}
