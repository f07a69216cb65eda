package com.polites.android;

// Stand-in for the gesture-image library's pinch-zoom ImageView: a plain ImageView (no zoom).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
