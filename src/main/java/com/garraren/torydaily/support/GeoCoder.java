/*
 * Wraps Google's Geocoding web API in two lookups: address to coordinates, and coordinates to
 * postal code. Both build a query string and pass it to requestFirstResult. That method sends a
 * blocking HTTP GET, parses the JSON body and returns only the first result. Each public method
 * then reads its own fields from that result.
 */
package com.garraren.torydaily.support;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.garraren.torydaily.ToryDailyApp;
import com.google.android.gms.maps.model.LatLng;
import com.vellazo.torydaily.R;

/**
 * Google's Geocoding web API, at the address the geocoding_url setting gives. The calls are
 * synchronous: run them off the main thread. Each gives null when the lookup fails.
 */
public class GeoCoder {

	public static class GeoData {
		public String zip;
	}

	public GeoData getAddressFromLatLngFromGoogleGeocodingAPI(LatLng latLng) {
		// The two doubles are joined with a comma, e.g. latlng=51.5,-0.12.
		JSONObject result = requestFirstResult("latlng=" + latLng.latitude + "," + latLng.longitude);
		if (result == null) {
			return null;
		}
		try {
			GeoData geoData = new GeoData();
			JSONArray components = result.getJSONArray("address_components");
			for (int i = 0; i < components.length(); i++) {
				JSONObject component = components.getJSONObject(i);
				JSONArray types = component.getJSONArray("types");
				for (int j = 0; j < types.length(); j++) {
					// A result can list several components. When more than one is a postal_code
					// the last one wins, and zip stays null when none is.
					if ("postal_code".equals(types.getString(j))) {
						geoData.zip = component.getString("long_name");
					}
				}
			}
			return geoData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public LatLng getLatLngFromGoogleGeocodingAPI(String address) {
		try {
			// Encoding keeps spaces, commas and non-ASCII letters in the address from breaking the
			// query string.
			JSONObject result = requestFirstResult("address=" + URLEncoder.encode(address, "UTF-8"));
			if (result == null) {
				return null;
			}
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first of the results, or null when the request fails or the status is not OK.
	 */
	private JSONObject requestFirstResult(String query) {
		try {
			String url = ToryDailyApp.getAppContext().getString(R.string.geocoding_url) + "?" + query + "&sensor=false";
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			if (!"OK".equals(json.optString("status"))) {
				return null;
			}
			// A status of OK with an empty results array makes getJSONObject(0) throw. The catch
			// below turns that into null.
			return json.getJSONArray("results").getJSONObject(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
