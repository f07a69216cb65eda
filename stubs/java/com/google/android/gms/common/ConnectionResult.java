package com.google.android.gms.common;

// Stand-in for Play services' ConnectionResult (no Play services here): the result codes the app compares.
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
