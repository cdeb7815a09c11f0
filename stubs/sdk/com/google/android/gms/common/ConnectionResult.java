// Stand-in for Google Play Services' ConnectionResult (old client API): the result code used.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
