// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult):
// only the constant the app reads. Not the real library.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
