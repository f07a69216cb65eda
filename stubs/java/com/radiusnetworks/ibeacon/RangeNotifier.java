package com.radiusnetworks.ibeacon;

// Stand-in for the Radius Networks iBeacon library's ranging callback.

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
