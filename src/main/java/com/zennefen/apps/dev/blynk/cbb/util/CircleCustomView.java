/*
 * Draws a circular arc stroke that grows around the view once startUpdateOuterCircle is called.
 * The runnable bumps mSweepAngle and invalidates, and each onDraw paints the arc from the top of
 * the oval fitted to the canvas.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zennefen.apps.dev.blynk.cbb.R;

public class CircleCustomView extends View {
	private Paint mOuterCirclePaint;
	private Rect mBorderRect;
	Path mOuterCirclePath = new Path();
	final RectF mOval = new RectF();
	int mSweepAngle = 0;
	/**
	 * onDraw negates this, so the arc starts at -90 degrees, the 12 o'clock position, and runs
	 * clockwise.
	 */
	int mStartAngle = 90;
	private Context context;

	public CircleCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CircleCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CircleCustomView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mOuterCirclePaint = new Paint();
		mBorderRect = new Rect();

		mOuterCirclePaint.setColor(context.getResources().getColor(R.color.layout_background));
		mOuterCirclePaint.setStyle(Paint.Style.STROKE);
		mOuterCirclePaint.setStrokeWidth(4.5f);

		mBorderRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		// The oval spans the whole canvas, so a non-square view gives an elliptical arc.
		mOval.set(0, 0, mBorderRect.right, mBorderRect.bottom);

		mOuterCirclePath.arcTo(mOval, 0, 0, true);
		// With mSweepAngle at 90, a quarter arc from 12 to 3 o'clock is drawn.
		canvas.drawArc(mOval, -mStartAngle, mSweepAngle, false, mOuterCirclePaint);
	}

	public void drawOuterCircle() {
		startUpdateOuterCircle();
	}

	void startUpdateOuterCircle() {
		Log.e("ALOHA", "start update");
		// The first tick runs right away on the calling thread; later ticks run through mHandler.
		mCircleInvalidator.run();
	}

	void stopUpdateOuterCircle() {
		mHandler.removeCallbacks(mCircleInvalidator);
	}

	Runnable mCircleInvalidator = new Runnable() {

		@Override
		public void run() {
			// Growth stops once the angle passes 360, ending at 361, yet redrawing keeps going.
			if (mSweepAngle <= 360) {
				mSweepAngle++;
			}
			invalidate();
			// Reposting itself with no delay keeps redrawing until stopUpdateOuterCircle removes
			// the callback.
			mHandler.postDelayed(mCircleInvalidator, 0);
		}
	};
	/**
	 * Created with the view, so its ticks run on the looper of the constructing thread.
	 */
	private Handler mHandler = new Handler();

}
