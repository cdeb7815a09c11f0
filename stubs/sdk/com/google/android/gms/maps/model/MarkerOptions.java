// Stand-in for Google Maps Android API v2's MarkerOptions: where a marker goes.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
