// Stand-in for Google Play Services' LocationClient (old client API). connect() reports
// onConnected on the main looper, as the service would; the last location is Android's own
// LocationManager last known fix (GPS, then network, then passive).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final ConnectionCallbacks callbacks;

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
	}

	public Location getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			Location loc = lm.getLastKnownLocation(provider);
			if (loc != null)
				return loc;
		}
		return null;
	}
}
