// Stand-in for Google Maps Android API v2's UiSettings: keeps the zoom-controls setting.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
