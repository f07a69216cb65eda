package com.radiusnetworks.ibeacon;

// Stand-in for the Radius Networks iBeacon library's consumer, told when the beacon service is bound.
public interface IBeaconConsumer {
	/**
	 * Only the connect callback exists here; the library's interface also declares
	 * getApplicationContext, bindService and unbindService.
	 */
	void onIBeaconServiceConnect();
}
