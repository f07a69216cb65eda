package com.zennefen.apps.dev.blynk.cbb;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along a parabola: x goes evenly from fromX to toX while y leaves the start line,
 * is yValue away from it halfway, and comes back at the end. The types are Animation.ABSOLUTE,
 * RELATIVE_TO_SELF or RELATIVE_TO_PARENT, as in TranslateAnimation.
 */
public class ArcTranslate extends Animation {

	private final int fromXType;
	private final float fromXValue;
	private final int toXType;
	private final float toXValue;
	private final int yType;
	private final float yValue;

	private float fromX;
	private float toX;
	private float arcY;

	public ArcTranslate(long duration, int fromXType, float fromXValue, int toXType, float toXValue,
			int yType, float yValue) {
		setDuration(duration);
		this.fromXType = fromXType;
		this.fromXValue = fromXValue;
		this.toXType = toXType;
		this.toXValue = toXValue;
		this.yType = yType;
		this.yValue = yValue;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		fromX = resolveSize(fromXType, fromXValue, width, parentWidth);
		toX = resolveSize(toXType, toXValue, width, parentWidth);
		arcY = resolveSize(yType, yValue, height, parentHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float dx = fromX + (toX - fromX) * interpolatedTime;
		float dy = 4 * arcY * interpolatedTime * (1 - interpolatedTime);
		t.getMatrix().setTranslate(dx, dy);
	}
}
