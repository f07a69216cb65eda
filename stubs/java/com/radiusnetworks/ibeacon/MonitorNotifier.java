package com.radiusnetworks.ibeacon;

// Stand-in for the Radius Networks iBeacon library's monitoring callback.
public interface MonitorNotifier {
	int INSIDE = 1;
	int OUTSIDE = 0;

	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	void didDetermineStateForRegion(int state, Region region);
}
