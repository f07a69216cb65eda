/*
 * FrameLayout declaring an icon image view and a notification text view; its constructor only
 * passes the context to FrameLayout.
 */
package com.zennefen.apps.dev.blynk.cbb.menu;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ShoppingCartView extends FrameLayout {

	private ImageView iconView;
	private TextView notification;

	public ShoppingCartView(Context context) {
		super(context);
	}
}
