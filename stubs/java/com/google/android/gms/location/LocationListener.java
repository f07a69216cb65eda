package com.google.android.gms.location;

// Stand-in for Play services' fused-location listener.

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
