// Stand-in for Google Maps Android API v2's UiSettings (the stand-in map shows no controls).
package com.google.android.gms.maps;

public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
