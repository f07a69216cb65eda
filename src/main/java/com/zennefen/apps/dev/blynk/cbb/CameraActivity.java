/*
 * Opens the device camera, shows its preview and feeds each preview frame to a ZBar image scanner
 * until a barcode is decoded, then returns the decoded strings and symbol type to the caller as
 * the activity result. onCreate opens the camera and passes previewCb and autoFocusCB to a
 * CameraPreview view. previewCb stops the camera on the first hit and hands off to startScanData,
 * which builds the result intent and finishes. Continuous focus comes from autoFocusCB and
 * doAutoFocus re-posting each other every second while previewing is true. The camera is released
 * in onPause, and a new camera and preview view are built in onResume.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.CameraPreview;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraActivity extends Activity {

	private Camera mCamera;
	private CameraPreview mPreview;
	private Intent intent;
	private Button cancelButton;
	private ImageScanner scanner;
	private boolean barcodeScanned = false;
	/**
	 * Gate read by doAutoFocus; it is set false whenever the camera is released or its preview is
	 * stopped, which ends the focus loop.
	 */
	private boolean previewing = true;
	private AppConfig config;
	private static String APPTAG = CameraActivity.class.getCanonicalName();
	private String originActivity;
	private Handler autoFocusHandler;
	private SymbolSet syms;
	static {
		// Runs once when the class is initialised, so the native library is loaded before onCreate
		// builds the ImageScanner.
		System.loadLibrary("iconv");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		config = Util.getConfigFromPreference(CameraActivity.this);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(this, findViewById(R.id.camera_activity_layout), fontType);

		intent = getIntent();
		// Compared ignoring case: "SEARCH" makes the result intent target TabMenuActivity, and
		// "SLIDING" makes it target SlidingMenuActivity.
		originActivity = intent.getStringExtra("Origin Activity");

		autoFocusHandler = new Handler();
		// Can be null if the camera could not be opened; onResume checks for null and tries again.
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Symbology 0 applies the setting to every symbol type, and density 3 sets the scan stride
		// on both axes.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (originActivity.equalsIgnoreCase("SEARCH")) {
					intent = new Intent(CameraActivity.this, TabMenuActivity.class);
				} else if (originActivity.equalsIgnoreCase("SLIDING")) {
					intent = new Intent(CameraActivity.this, SlidingMenuActivity.class);
				}
				// Cancel returns RESULT_CANCELED carrying an intent aimed at the origin menu
				// class.
				setResult(RESULT_CANCELED,intent);
				finish();

			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released on every pause so other apps can open it. It is reopened on
		// resume.
		autoFocusHandler.removeCallbacks(doAutoFocus);
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null only after releaseCamera ran in onPause or when opening failed, so the first resume
		// after onCreate keeps the existing preview.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			// The old view is bound to the released camera, so it is swapped for one built on the
			// new instance.
			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
			previewing = true;
		}
	}
	
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			// The callback is cleared before release so that no further frames reach previewCb
			// with a dead camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		// Returns null instead of throwing when the camera is busy or missing.
		Camera c = null;
		try {
			c = Camera.open();
		} catch(Exception e) {
		}
		return c;
	}

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			Log.e(APPTAG, "data: " + data.length);

			// The raw frame bytes are wrapped as a Y800 image with the current preview width and
			// height.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found; 0 means the activity waits for the
			// next frame.
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				// The callback is removed and the preview stopped first, so no second frame is
				// decoded while the result is being built.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				syms = scanner.getResults();
				Log.e(APPTAG, "SYMS: " + syms);

				barcodeScanned = true;

				startScanData(barcodeScanned);
			}
		}
	};

	private void startScanData(boolean barcodeScanned){
		if (barcodeScanned) {
			mCamera.setPreviewCallback(previewCb);
			mCamera.startPreview();
			previewing = true;
			mCamera.autoFocus(autoFocusCB);

			Intent intent = null;
			if (originActivity.equalsIgnoreCase("SEARCH")) {
				intent = new Intent(CameraActivity.this, TabMenuActivity.class);
			} else if (originActivity.equalsIgnoreCase("SLIDING")) {
				intent = new Intent(CameraActivity.this, SlidingMenuActivity.class);
			}

			if (syms != null) {
				int index = 0;
				int dataType = 0;
				String []datas = new String [syms.size()];
				// Each symbol's text fills one slot, while dataType keeps only the last symbol's
				// type. For example, two codes give a two-string array, and scanMode is the type
				// of the second code.
				for (Symbol sym : syms) {
					datas[index] = sym.getData();
					dataType = sym.getType();
					index++;
				}

				intent.putExtra("scanData", datas);
				intent.putExtra("scanMode", dataType);

				for (String data : datas){
					Log.e(APPTAG, "Data before going back = " + data);
				}

				setResult(RESULT_OK, intent);
				finish();
			}
		} 
	}

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus cycle schedules the next one after 1000 ms.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	// Mimic continuous auto-focusing
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Once previewing is false, the runnable does nothing and the loop stops.
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};
}
