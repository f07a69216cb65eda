/*
 * Shows a set of floor maps passed in as JSON strings under "data", with one round button per
 * floor. Tapping a button loads that floor's image once, caches it in bmpArray, and shows the
 * floor's details. One finger pans by moving the ImageView itself. A pinch scales the bitmap
 * through matrix m within minScale..maxScale. The gyroscope's z rate rotates both the matrix and
 * the compass. onWindowFocusChanged must run before sensor events are applied, because it records
 * the screen size, creates mapData and sets hasStarted. Touch handling is attached only once the
 * first image is shown.
 */
package com.zennefen.apps.dev.blynk.cbb.mapviewfeature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Floor;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader;
import com.zennefen.apps.dev.blynk.cbb.util.ImageLoader.OnDoneLoadImageListener;

import java.util.ArrayList;

public class MapViewActivity extends Activity implements OnTouchListener, SensorEventListener{
	ViewGroup grp;
	ImageView compass;
	ImageView img;
	Matrix m;

	private float prevScale = 1f;

	/**
	 * Limits for mapData.currScale. A zoom step that would leave this range is skipped entirely,
	 * not clamped.
	 */
	private float minScale   = 0.5f;
	private float maxScale   = 3.5f;

	private Bundle bundle;

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Set by onTouch. DRAG follows the first finger down. ZOOM follows a second finger landing
	 * more than 10 px away.
	 */
	private int mode = NONE;

	// Remember some things for zooming
	private PointF startXYFromPic = new PointF();
	private PointF mid = new PointF();
	MapData mapData;
	/**
	 * The finger spacing at the last accepted change; it serves as the reference for the next zoom
	 * step.
	 */
	private float oldDist = 1f;

	int screenWidth;
	int screenHeight;
	
	Button[] btns;
	
	private boolean hasAddedTouchListener = false;

	private ProgressBar pBar;

	int imgWidth;
	int imgHeight;

	
	private static final int CODE = 0;
	private static final int SEQUENCE = 1;
	private static final int DESCRIPTION = 2;
	private static final int MAPIMGURL = 3;
	private static final int TITLE = 4;
	private static final int NAME = 5;
	
	/**
	 * Decoded floor images indexed like the buttons. An entry stays null until its download
	 * finishes.
	 */
	private Bitmap[] bmpArray;

	/**
	 * -1 until a button is tapped. Lets image callbacks detect that a different floor was chosen
	 * while loading.
	 */
	private int selectedIndex = -1;

	private Sensor mSensor;
	private SensorManager mSensorManager;
	/**
	 * Becomes true on the first window focus. Until then, sensor events only update lastEventTime,
	 * because mapData and the screen size are not set.
	 */
	boolean hasStarted = false;
	/**
	 * Zero means no previous sensor sample exists, so the next event contributes no rotation.
	 */
	private long lastEventTime;

	boolean isTranslating = false;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m = new Matrix();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getIntent().getExtras();
		

		setContentView(R.layout.map_feature_layout);
		
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setVisibility(View.INVISIBLE);

		grp = (ViewGroup) findViewById(R.id.layout_root);
		
		boolean isBlackBackground = false;
		
		if(isBlackBackground)		
			setBackgroundBlack(grp);
		else
			setBackgroundWhite(grp);
		
		setTextViewAlpha();

		img = (ImageView)findViewById(R.id.img);
		// MATRIX scale type makes the view draw the bitmap through m, which is where zoom and
		// rotation are applied.
		img.setScaleType(ScaleType.MATRIX);
		

		compass = (ImageView)findViewById(R.id.compass);
		compass.setImageResource(R.drawable.compass);
		// Hidden until the first floor image is displayed.
		compass.setVisibility(View.INVISIBLE);

		LinearLayout root = (LinearLayout) findViewById(R.id.buttonlist);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(15,0,15,0);

		ArrayList<String> list;
		// Each entry is a Floor encoded as JSON, in the order MainMapActivity wrote them.
		list = getIntent().getExtras().getStringArrayList("data");
		final int size = list.size();
		Log.e("","list size = " + size);     
		
		Gson gson = new Gson();
		
		
		Log.e("MapViewActivity",     
				"size = " + size);
		bmpArray = new Bitmap[size];   
		btns = new Button[size];
		for (int i = 0; i < size; i++) {   
			final Floor floor = gson.fromJson(list.get(i), Floor.class);   
			final int index = i;   
			final Button b = new Button(this);
			b.setText("floor "+floor.code); 
			b.setBackgroundResource(R.drawable.unselected_circle);
			b.setAlpha(0.8f);   
			b.setOnClickListener(new OnClickListener() {  
				@Override       
				public void onClick(View v) {   
					// Recorded before any download starts, so the callback can compare against it.
					selectedIndex = index;
					if(bmpArray[index] == null){
						ImageLoader imgLoader = new ImageLoader();
						imgLoader.setListener(new OnDoneLoadImageListener() {
							
							@Override
							public void update(Bitmap bmp) {
								pBar.setVisibility(View.INVISIBLE);
								// Cached even when the user has moved on, so a later tap on this
								// floor reuses it without downloading again.
								bmpArray[index] = bmp;
								// A late image for a floor that is no longer selected is kept but
								// not shown.
								if(index != selectedIndex)
									return;
								img.setImageBitmap(bmp);
								if(compass.getVisibility() == View.INVISIBLE)
									compass.setVisibility(View.VISIBLE);
								imgWidth = bmp.getWidth();
								imgHeight = bmp.getHeight();
								// The first image shown enables panning and zooming.
								setTouchListener();
							}
						});
						imgLoader.execute(floor.mapImageUrl);
						pBar.setVisibility(View.VISIBLE);
					}else{
						img.setImageBitmap(bmpArray[index]);
						if(compass.getVisibility() == View.INVISIBLE)
							compass.setVisibility(View.VISIBLE);
						imgWidth = bmpArray[index].getWidth();
						imgHeight = bmpArray[index].getHeight();
						setTouchListener();						
					}
					
					//set floor details
					TextView tvLabel = (TextView)findViewById(R.id.tvLabel);					
					tvLabel.setText("Find your way in the");
							
					TextView tvName = (TextView)findViewById(R.id.tvFloor);
					tvName.setText(floor.name);
					
					TextView tvTitle = (TextView)findViewById(R.id.tvLocation);
					tvTitle.setText(floor.title);
					
					TextView tvDesc= (TextView)findViewById(R.id.tvDesc);
					tvDesc.setText(floor.description);
					
					// All buttons are reset first, so only the tapped one shows as selected.
					setAllButtonsToYellow();
					b.setBackgroundResource(R.drawable.selected_circle);

				}  
			});   
			btns[i] = b;  
			root.addView(btns[i], layoutParams);   
		}     
		if(btns != null && btns.length > 0){
			// Selects the first floor at startup. With an empty list, no floor is selected and
			// nothing is loaded.
			btns[0].performClick();
		}		

		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lastEventTime = 0;
		// Resetting lastEventTime keeps the time spent paused from being counted as one large
		// rotation.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
		Log.e("","registering sensor");
	}

	@Override
	protected void onStop() {
		// The sensor is registered in onResume and released here.
		super.onStop();
		mSensorManager.unregisterListener(this);
		Log.e("","unregistering sensor");
	}

	private void setTextViewAlpha(){
		findViewById(R.id.tvLabel).setAlpha(0.8f);
		findViewById(R.id.tvLocation).setAlpha(0.8f);
		findViewById(R.id.tvFloor).setAlpha(0.8f);
	}

	private void setAllButtonsToYellow(){
		for(int i = 0; i < btns.length; i++){
			btns[i].setBackgroundResource(R.drawable.unselected_circle);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Gyroscope rate about the z axis (rad/s) times the time since the last event (ns): the
		// degrees the device turned.
		float dz = lastEventTime == 0 ? 0 : (float) Math.toDegrees(event.values[2] * (event.timestamp - lastEventTime) / 1e9);
		lastEventTime = event.timestamp;
		if(hasStarted){
			compass.setRotation(compass.getRotation() + dz);
			// The pivot is the screen centre in the image view's own coordinates, so it accounts
			// for drag offsets. For example, a width of 1080 with img.getX() of -100 gives a
			// pivot.x of 640.
			mapData.pivot.x = (screenWidth/2) - img.getX();  
			mapData.pivot.y = (screenHeight/2) - img.getY();  
			mapData.rDeg += dz;  
			
			// After an accepted pinch step, scaleTo equals currScale, so diff is 1 and only the
			// rotation changes the matrix here.
			float diff = mapData.scaleTo / mapData.currScale;

			if(mapData.scaleTo > maxScale || mapData.scaleTo < minScale) {
			} else {
				m.postScale(diff, diff, mapData.pivot.x, mapData.pivot.y);
				mapData.currScale = mapData.scaleTo;
			}
			// Rotations accumulate in m, so each event adds dz degrees about the current pivot.
			m.postRotate(dz, mapData.pivot.x, mapData.pivot.y);
			img.setImageMatrix(m);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking removes the pointer index bits, so a second finger going down or up matches the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:   // first finger down only
			mode = DRAG;
			startXYFromPic.x = event.getX();
			startXYFromPic.y = event.getY();
			isTranslating = true;
			break;

		case MotionEvent.ACTION_UP:
		// Lifting any finger ends both drag and zoom. The finger still down will not pan until a
		// new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			Log.e("","touch up");
			isTranslating = false;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:  // second finger down
			oldDist = spacing(event);
			// Below 10 px the mode stays as it was, so a close second finger does not start a
			// zoom.
			if (oldDist > 10f)        // zoom only if fingers are more than 10 pixels apart
			{
				midPoint(mid, event);
				mode = ZOOM;
			}
			isTranslating = true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG)  // movement of first finger
			{
				float eventX = event.getX();
				float eventY = event.getY();
				float dx = eventX - startXYFromPic.x;
				float dy = eventY - startXYFromPic.y;
				// Panning moves the ImageView, not the matrix. That is why scale and rotation
				// pivots subtract img.getX() and getY().
				img.setX(img.getX() + dx);
				img.setY(img.getY() + dy);
				startXYFromPic.x = eventX;
				startXYFromPic.y = eventY;
			}
			else if (mode == ZOOM) // pinch zooming
			{
				float newDist = spacing(event);
				// Changes of 1 px or less keep oldDist, so small movements build up until they
				// exceed 1 px.
				if (newDist > 10f && Math.abs(newDist - oldDist) > 1)
				{
					// For example, oldDist 200 and newDist 250 give s 0.8 and a step of +0.2, so a
					// scale of 1.0 becomes 1.2 with diff 1.2. Going from 250 to 200 gives a step
					// of -0.25. The step adds to the scale rather than multiplying it.
					float s = Math.abs(oldDist/newDist);
					float currScale = 1 - s;
					mapData.scaleTo = mapData.currScale + currScale;
					float diff = mapData.scaleTo / mapData.currScale;
					if(mapData.scaleTo <= maxScale && mapData.scaleTo >= minScale) {
						m.postScale(diff, diff, (screenWidth/2) - img.getX(), (screenHeight/2) - img.getY());
						mapData.currScale = mapData.scaleTo;
						img.setImageMatrix(m);
					}

					// Updated even when the step was rejected by the bounds, so an out-of-range
					// pinch does not build up.
					oldDist = newDist;
				}
			}
			break;
		}
		return true;
	}


	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
		// Needs at least two pointers. It is only called on a second finger going down or while in
		// ZOOM, and ZOOM ends when a finger lifts.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The compass is drawn at half size. On the first focus it moves left by half its height
		// times 0.5; for example, a height of 200 shifts it 50 px.
		compass.setScaleX(0.5f);
		compass.setScaleY(0.5f);
		// Shifted only on the first focus, so the compass stays put when focus returns.
		if(!hasStarted)
			compass.setX(compass.getX() - ((compass.getHeight() / 2)) * compass.getScaleX());

		Point size = new Point();
		// The screen size is re-read on every focus change, so pivots follow the current display
		// size.
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		hasStarted = true;
		// Created only once, so zoom and rotation state survive later focus changes.
		if(mapData == null){
			mapData = new MapData();
			mapData.pivot = new PointF(screenWidth/2,screenHeight/2);          
			mapData.rDeg = 0;
			mapData.currScale = 1;
			mapData.scaleTo = 1;
		}
	}

	private void setBackgroundWhite(ViewGroup vg){
		vg.setBackgroundColor(Color.WHITE);
		
		TextView tvDesc = (TextView)findViewById(R.id.tvDesc);
		tvDesc.setTextColor(Color.BLACK);
		
		TextView tvLabel = (TextView)findViewById(R.id.tvLabel);		
		tvLabel.setTextColor(Color.BLACK);
				
		TextView tvFloor = (TextView)findViewById(R.id.tvFloor);
		tvFloor.setTextColor(Color.BLACK);
		
		TextView tvLocation = (TextView)findViewById(R.id.tvLocation);
		tvLocation.setTextColor(Color.BLACK);
				
	}
	
	private void setBackgroundBlack(ViewGroup vg){
		vg.setBackgroundColor(Color.BLACK);
		
		TextView tvDesc = (TextView)findViewById(R.id.tvDesc);
		tvDesc.setTextColor(Color.WHITE);
		
		TextView tvLabel = (TextView)findViewById(R.id.tvLabel);		
		tvLabel.setTextColor(Color.WHITE);
				
		TextView tvFloor = (TextView)findViewById(R.id.tvFloor);
		tvFloor.setTextColor(Color.WHITE);
		
		TextView tvLocation = (TextView)findViewById(R.id.tvLocation);
		tvLocation.setTextColor(Color.WHITE);
	}
	
	/**
	 * The listener goes on the root group, so touches anywhere on the screen pan or zoom the map.
	 * It is attached at most once.
	 */
	private void setTouchListener(){
		if(!hasAddedTouchListener)
			grp.setOnTouchListener(this);
		hasAddedTouchListener = true;
	}
}
