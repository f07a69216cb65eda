package com.radiusnetworks.ibeacon;

// Stand-in for the Radius Networks iBeacon library's manager: there is no Bluetooth scanner here.
// bind() connects the consumer on the main thread; runs and tests hand in what a scan saw with
// feedBeacons, which reports region entries and exits to the monitor notifier and the matching
// beacons of each ranged region to the range notifier.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IBeaconManager {
	private static final Map<Context, IBeaconManager> managers = new WeakHashMap<Context, IBeaconManager>();

	private final Set<IBeaconConsumer> consumers = new HashSet<IBeaconConsumer>();
	private final Map<String, Region> ranged = new LinkedHashMap<String, Region>();
	private final Map<String, Region> monitored = new LinkedHashMap<String, Region>();
	private final Set<String> inside = new HashSet<String>();
	private RangeNotifier rangeNotifier;
	private MonitorNotifier monitorNotifier;

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		IBeaconManager manager = managers.get(app);
		if (manager == null) {
			manager = new IBeaconManager();
			managers.put(app, manager);
		}
		return manager;
	}

	public void bind(final IBeaconConsumer consumer) {
		if (!consumers.add(consumer)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (consumers.contains(consumer)) {
					consumer.onIBeaconServiceConnect();
				}
			}
		});
	}

	// With the last consumer gone the service stops, and with it ranging and monitoring.
	public void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) {
			ranged.clear();
			monitored.clear();
			inside.clear();
		}
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	/**
	 * This and startMonitoringBeaconsInRegion work unbound here; the library throws
	 * RemoteException until onIBeaconServiceConnect has been called.
	 */
	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		ranged.put(region.getUniqueId(), region);
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitored.put(region.getUniqueId(), region);
		inside.remove(region.getUniqueId());
	}

	/**
	 * A scan saw these beacons: a monitored region that now holds beacons and did not (or the
	 * reverse) is entered (or left), then each ranged region gets the beacons that match it.
	 */
	public static void feedBeacons(Context context, Collection<IBeacon> beacons) {
		getInstanceForApplication(context).onScan(beacons);
	}

	private void onScan(Collection<IBeacon> beacons) {
		for (Region region : new ArrayList<Region>(monitored.values())) {
			boolean now = !matching(region, beacons).isEmpty();
			boolean was = inside.contains(region.getUniqueId());
			if (now) {
				inside.add(region.getUniqueId());
			} else {
				inside.remove(region.getUniqueId());
			}
			if (now != was && monitorNotifier != null) {
				if (now) {
					monitorNotifier.didEnterRegion(region);
				} else {
					monitorNotifier.didExitRegion(region);
				}
				monitorNotifier.didDetermineStateForRegion(now ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
			}
		}
		if (rangeNotifier != null) {
			for (Region region : new ArrayList<Region>(ranged.values())) {
				rangeNotifier.didRangeBeaconsInRegion(matching(region, beacons), region);
			}
		}
	}

	private static List<IBeacon> matching(Region region, Collection<IBeacon> beacons) {
		List<IBeacon> found = new ArrayList<IBeacon>();
		for (IBeacon beacon : beacons) {
			if (region.matchesIBeacon(beacon)) {
				found.add(beacon);
			}
		}
		return found;
	}
}
