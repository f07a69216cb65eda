/*
 * Builds dialogs styled with R.style.BlynkDialog whose only content is a ProgressBar titled with
 * the given title. The show overloads fill in defaults and chain to the six-argument show, which
 * displays the dialog before returning it; getDialog builds the same dialog without showing it.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zennefen.apps.dev.blynk.cbb.R;

public class BlynkProgressDialog extends Dialog {

	public BlynkProgressDialog(Context context) {
		super(context, R.style.BlynkDialog);
	}

	public static BlynkProgressDialog show(Context context, CharSequence title, CharSequence message) {
		// Defaults indeterminate to false, then chains on.
		return show(context, title, message, false);
	}

	public static BlynkProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		// Defaults cancelable to false and the cancel listener to null.
		return show(context, title, message, indeterminate, false, null);
	}

	public static BlynkProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static BlynkProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		BlynkProgressDialog dialog = new BlynkProgressDialog(context);
		dialog.setTitle(title);
		// A ProgressBar built from a context alone uses the default spinning style.
		ProgressBar pb = new ProgressBar(context);
		dialog.addContentView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The dialog is already visible when returned, so callers only need to dismiss it.
		dialog.show();

		return dialog;

	}
	
	/**
	 * Same construction as show, but the caller must call show() itself.
	 */
	public static BlynkProgressDialog getDialog(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		BlynkProgressDialog dialog = new BlynkProgressDialog(context);
		dialog.setTitle(title);
		ProgressBar pb = new ProgressBar(context);
		dialog.addContentView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return dialog;

	}
}
