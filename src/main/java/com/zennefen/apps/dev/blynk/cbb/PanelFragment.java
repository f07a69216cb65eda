/*
 * Runs a full-screen panel on a repeating 33 ms CountDownTimer: two background images scroll left
 * in a loop, a tap swaps two cards by sliding one down and the other up, and the cross button
 * slides the whole view up and then removes the fragment. The timer's state field picks the step:
 * 0 swaps cards, 1 idles and 2 slides out.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PanelFragment extends Fragment {
	View mainView;
	ImageView mainCard;
	ImageView subCard;
	PanelTimer tmr;
	ImageView[] ivs;
	/**
	 * Pixels moved per timer tick.
	 */
	int cardMoveSpeed = 128;
	int panelOutSpeed = 128;
	float backgroundScrollSpeed = (float) 0.5;
	
	/**
	 * Defaults used when no arguments are passed, since only then the real display size is read.
	 */
	int screenWidth = 1080;
	int screenHeight = 1920;
	
	View.OnClickListener cardClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Ignored unless idle. subCard restarts from below the screen so each swap slides it
			// up from the bottom.
			if(tmr.state != 1)
				return;
			tmr.state = 0;
			subCard.setY(screenHeight);
		}
	};
	
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		Bundle args = getArguments();
		if(args != null)
		{
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			
		} else
		{
			Log.e("", "args is null");
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		super.onCreateView(inflater, container, b);
				
		mainView = inflater.inflate(R.layout.panel_layout_2, null);
		
		ivs = new ImageView[2];
		ivs[0] = (ImageView)mainView.findViewById(R.id.iv_bg_1);
		ivs[0].setImageResource(R.drawable.bg1);
		
		ivs[1] = (ImageView)mainView.findViewById(R.id.iv_bg_2);
		ivs[1].setImageResource(R.drawable.bg1);
		ivs[1].setX(screenWidth);
		
		ImageView ivCross = (ImageView)mainView.findViewById(R.id.iv_cross);
		ivCross.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(tmr.state == 1)
						startSlideOut();
				}
			}
		);

		
		//Card
		mainCard = (ImageView)mainView.findViewById(R.id.iv_card_1);
		mainCard.setOnClickListener(cardClick);
		
		subCard = (ImageView)mainView.findViewById(R.id.iv_card_2);
		subCard.setY(screenHeight);
		subCard.setOnClickListener(cardClick);

		
		
		// Returning true consumes every touch, so touches on the panel do not reach the views
		// beneath it.
		mainView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		
		return mainView;
	}
	
	public void onResume()
	{
		super.onResume();
		// Restarts itself in onFinish, so it ticks about every 33 ms until onPause cancels it.
		tmr = new PanelTimer(1000, 33);
		tmr.start();
	}
	
	public void onPause()
	{
		super.onPause();
		tmr.cancel();
	}
	
	private void startSlideOut()
	{
		tmr.state = 2;
	}
	
	public class PanelTimer extends CountDownTimer
	{
		public int state = 1;
		
		public PanelTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish()
		{
			start();
		}
		
		public void onTick(long arg0)
		{
			switch(state)
			{
				case 0:
					// With no break, case 0 runs on into case 1, so the background keeps scrolling
					// while the cards move. At 1920 px high, the swap takes 15 ticks of 128 px.
					mainCard.setY(mainCard.getY()+cardMoveSpeed);
					subCard.setY(subCard.getY()-cardMoveSpeed);
					
					if(mainCard.getY() >= screenHeight)
					{
						state = 1;
						ImageView tmp = mainCard;
						mainCard = subCard;
						subCard = tmp;
					}
					
				case 1:
					
					for(int i=0;i<ivs.length;i++)
					{
						// An image that has left by a full width is moved to the right edge,
						// keeping the overshoot: with a width of 1080, x = -1080.5 becomes 1079.5.
						if(ivs[i].getX() <= -screenWidth)
						{
							float setTo = screenWidth + (ivs[i].getX()+screenWidth);
							ivs[i].setX(setTo);
						}
						ivs[i].setX(ivs[i].getX()-backgroundScrollSpeed);
					}
					break;
				
				case 2:
					//Slide out
					mainView.setY(mainView.getY()-panelOutSpeed);
					
					// The fragment is removed once the whole view is above the top edge.
					if(mainView.getY() < -screenHeight)
					{
						closeFragment();
					}
					break;
			}
		}
	}
	
	private void closeFragment()
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(this).commit();
	}
}
