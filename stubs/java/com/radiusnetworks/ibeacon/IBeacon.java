package com.radiusnetworks.ibeacon;

// Stand-in for the Radius Networks iBeacon library's beacon: what a scan saw (no Bluetooth here;
// beacons are fed in through IBeaconManager.feedBeacons). Accuracy is the estimated distance in metres.
public class IBeacon {
	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final double accuracy;

	/**
	 * Accuracy is taken as given here; the library derives it from RSSI and transmit power.
	 */
	public IBeacon(String proximityUuid, int major, int minor, double accuracy) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.accuracy = accuracy;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
