/*
 * Runs as a started Android service that watches one beacon region and rebroadcasts what the
 * beacon library reports. onStartCommand stores the uuid, major and minor and binds to the
 * library's manager. Once the library connects, onIBeaconServiceConnect registers the listeners,
 * builds the region with setupRegion and starts ranging and monitoring. Monitoring callbacks only
 * raise the enter and exit flags, and the next ranging callback turns them into the action of the
 * one broadcast it sends. onDestroy unbinds and turns bluetooth off again if this service turned
 * it on.
 */
package com.zennefen.apps.dev.blynk.cbb.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;
import java.util.Iterator;

public class SimpleBeaconService extends Service implements IBeaconConsumer {
	/**
	 * Broadcast actions; every broadcast also carries BEACON_CATEGORY, so a receiver must filter
	 * on that category as well as the action.
	 */
	public final static String ENTER_ACTION = "com.ENTER_ACTION";
	public final static String EXIT_ACTION = "com.EXIT_ACTION";
	public final static String RANGE_ACTION = "com.RANGE_ACTION";
	public final static String BEACON_CATEGORY = "com.BEACON_CATEGORY";
	/**
	 * Extra keys read from the start intent; a missing major or minor reads as -1.
	 */
	public final static String UUID = "uuid";
	public final static String MAJOR = "major";
	public final static String MINOR = "minor";
	public final static String BROADCAST_RECEIVER_CLASS = "broadcast class";
	IBeaconManager ibm;
	/**
	 * Set by the monitor callbacks and cleared by the next ranging callback; when both are set,
	 * enter is reported first and exit on the following callback.
	 */
	boolean didSomethingEntered = false;
	boolean didSomethingExited = false;
	/**
	 * When the service is started with a null intent, this value decides whether to bind again.
	 */
	String strUUID = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
	/**
	 * Overwritten by every non-null start intent, so these defaults only apply until the first
	 * such intent arrives.
	 */
	int major = 1;
	int minor = 1;
	Region region = null;
	/**
	 * True only when this service itself enabled bluetooth, so onDestroy disables it only in that
	 * case.
	 */
	boolean needIntervene = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once per service instance; onStartCommand and onDestroy rely on it being set
		// here.
		ibm = IBeaconManager.getInstanceForApplication(this.getBaseContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients can only start this service, not bind to it.
		return null;
	}

	/**
	 * Reads the region (uuid, major, minor) from the intent and binds to the
	 * beacon library, turning bluetooth on if it is disabled.
	 * When started with a null intent, it binds again with the current UUID, or
	 * stops if there is none.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.e("SimpleBeaconService", "onStartCommand SimpleBeaconService");
		if (intent != null) {
			try {
				// The values are only stored here; the region is built from them later, in
				// onIBeaconServiceConnect.
				strUUID = intent.getStringExtra(UUID);
				major = intent.getIntExtra(MAJOR, -1);
				minor = intent.getIntExtra(MINOR, -1);
				ibm.bind(this);

				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					needIntervene = true;
					BluetoothAdapter.getDefaultAdapter().enable();
				}
			} catch (Exception ignored) {
				Log.e("SimpleBeaconService", "onStartCommand error!");
				// Any failure while reading the extras, binding or enabling bluetooth stops the
				// service.
				stopSelf();
			}
		} else if(!strUUID.equalsIgnoreCase("")) {
				Log.e("SimpleBeaconService", "Restarting SimpleBeaconService");
				ibm.bind(this);

				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					needIntervene = true;
					BluetoothAdapter.getDefaultAdapter().enable();
				}
		} else {
			Log.e("SimpleBeaconService", "Couldn't Restart SimpleBeaconService");
			stopSelf();
		}
		// START_REDELIVER_INTENT asks the system to restart the service after it is killed with
		// the intent it last got, so the region it was asked for is monitored again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("", "onDestory SBService");
		ibm.unBind(this);
		if (needIntervene) {
			needIntervene = false;
			BluetoothAdapter.getDefaultAdapter().disable();
		}
	}

	@Override
	public void onIBeaconServiceConnect() {
		ibm.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				didSomethingEntered = true;
			}

			@Override
			public void didExitRegion(Region region) {
				didSomethingExited = true;
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
			}
		});
		ibm.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region r) {
				// Each ranging callback sends exactly one broadcast, even when no beacons were
				// seen; its action reports a pending entry, else a pending exit, else a plain
				// ranging update.
				Intent intent = new Intent();
				intent.addCategory(BEACON_CATEGORY);
				if (didSomethingEntered) {
					intent.setAction(ENTER_ACTION);
					didSomethingEntered = false;
				} else if (didSomethingExited) {
					intent.setAction(EXIT_ACTION);
					didSomethingExited = false;
				} else {
					intent.setAction(RANGE_ACTION);
				}
				// Four parallel arrays, one slot per beacon in iteration order, so index i in each
				// describes the same beacon; an empty collection gives four empty arrays.
				int i = 0;
				String[] uuids = new String[iBeacons.size()];
				int[] majors = new int[iBeacons.size()];
				int[] minors = new int[iBeacons.size()];
				double[] distances = new double[iBeacons.size()];
				Iterator<IBeacon> itr = iBeacons.iterator();
				IBeacon b;
				while (itr.hasNext()) {
					b = itr.next();
					uuids[i] = b.getProximityUuid();
					majors[i] = b.getMajor();
					minors[i] = b.getMinor();
					distances[i] = b.getAccuracy();
					i++;
				}
				intent.putExtra("uuids", uuids);
				intent.putExtra("majors", majors);
				intent.putExtra("minors", minors);
				intent.putExtra("distances", distances);

				sendBroadcast(intent);
			}
		});
		// Must run before the start calls, since region stays null until setupRegion assigns it.
		setupRegion();
		try {
			ibm.startRangingBeaconsInRegion(region);
			ibm.startMonitoringBeaconsInRegion(region);
		} catch (RemoteException e1) {
			Log.e("", "e1=" + e1.getMessage());
		}

	}

	/**
	 * Builds the region from the longest set prefix of uuid, major and minor, treating a null uuid
	 * or a -1 number as absent. Each part needs the one before it: with major -1 and minor 5, the
	 * region gets the uuid and null for both numbers, so the minor is dropped.
	 */
	private void setupRegion() {
		String sName = SimpleBeaconService.class.getName();
		Log.e("", "Creating Region:");
		if (strUUID == null) {
			region = new Region(sName, null, null, null);
			Log.e("", "strUUID is null");
		} else if (major == -1) {
			region = new Region(sName, strUUID, null, null);
			Log.e("", "major is null");
		} else if (minor == -1) {
			region = new Region(sName, strUUID, major, null);
			Log.e("", "minor is null");
		} else {
			region = new Region(sName, strUUID, major, minor);
			Log.e("", "None null, creating:" + sName + "," + strUUID + "," + major + "," + minor);
		}

	}
}
