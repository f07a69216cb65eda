package com.zennefen.apps.dev.blynk.cbb.util;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class ExpandAnimation extends Animation {
  /**
   * Initialize this animation
   *
   * @param view the view to animate
   * @param duration The duration of the animation, in ms
   */
   private static String TAG = ExpandAnimation.class.getCanonicalName();
   public ExpandAnimation(View view, int duration, int actualScreen, float maxSize, int dp, int ios6TopBar)
   {
    // Set the duration of the animation
    setDuration(duration);

    // Set the view to animate
    mAnimatedView = view;
    // The view must sit in a FrameLayout, or this cast throws ClassCastException.
    mViewLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

    // Decide upon the start and end margins
   
    mMarginStart = mViewLayoutParams.topMargin;
    Log.e(TAG, "mMarginStart = "+mMarginStart);
    // If the top margin is now dp, move it up by ios6TopBar;
    // otherwise move it back to dp
    mMarginEnd = (mMarginStart == dp ? mMarginStart - ios6TopBar
                                     : dp);
    Log.e(TAG, "mMarginEnd = "+mMarginEnd);
  }

  /**
   * Set the top margin of the view for the current progress
   *
   * @param percentage interpolated progress from 0.0 to 1.0
   */   
  @Override
protected void applyTransformation(float percentage, Transformation t) 
  {
	   super.applyTransformation(percentage, t);
      if(percentage < 1)
      {
      // Linear interpolation. Halfway from 64 to 44 gives 64 + (int)(-10) = 54.
      mViewLayoutParams.topMargin = mMarginStart
                                     + (int) ((mMarginEnd -mMarginStart)
                                     * percentage);
      Log.e(TAG, "topMargin = "+mViewLayoutParams.topMargin);
      mAnimatedView.requestLayout();
      }
      else if(!mWasEndedAlready)
      {
    	 mViewLayoutParams.topMargin = mMarginEnd;
         mAnimatedView.requestLayout();

         mWasEndedAlready = true;
      }
  }

  /**
   * Indicates whether this animation was ended already.
   */
  private boolean mWasEndedAlready = false;

  /**
   * The top margin of the animated view at the start
   */  
 private int mMarginStart;

  /**
   * The top margin of the animated view at the end
   */
  private int mMarginEnd;

  /**
   * The animated view
   */
  private View mAnimatedView;

  /**
   * The layout params of the animated view.
   */
  private FrameLayout.LayoutParams mViewLayoutParams;
}
