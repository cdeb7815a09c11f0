/*
 * Holds a store's fields, filled from JSON or from a Parcel, and builds its address text by
 * joining only the parts that have text.
 */
package com.garraren.torydaily.model;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store of the store locator. Parcelable, so the list screen can hand it to the detail screen.
 */
public class StoreEntity implements ToryDailyEntity, Parcelable {

	public String name;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String phone;
	public String hours;
	public String complex;

	public StoreEntity() {
	}

	@Override
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject, Object bundle) {
		try {
			this.name = getString(jsonObject, "name");
			this.address = getString(jsonObject, "address");
			this.city = getString(jsonObject, "city");
			this.state = getString(jsonObject, "state");
			this.zip = getString(jsonObject, "zip");
			this.country = getString(jsonObject, "country");
			this.phone = getString(jsonObject, "phone");
			this.hours = getString(jsonObject, "hours");
			this.complex = getString(jsonObject, "complex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	private static String getString(JSONObject jsonObject, String key) throws JSONException {
		// isNull is true both for a missing key and for a JSON null, so both give null rather than
		// getString's text form of the null value.
		return jsonObject.isNull(key) ? null : jsonObject.getString(key);
	}

	/**
	 * The parts that have text, joined by separator.
	 */
	private static String join(String separator, String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				// The separator goes only between parts with text, so none is leading, trailing or
				// doubled; with every part empty the result is "".
				builder.append(builder.length() > 0 ? separator : "").append(part);
			}
		}
		return builder.toString();
	}

	/**
	 * "City, State Zip" with the parts the store has.
	 */
	private String getCityLine() {
		// Example: city C, state S, zip Z gives "C, S Z"; with no state, "C Z"; with only a zip,
		// "Z".
		return join(" ", join(", ", this.city, this.state), this.zip);
	}

	/**
	 * The address as shown: the complex (if any), the street address, then city, state and zip,
	 * one per line.
	 */
	public String getDisplayAddress() {
		// A store without a complex starts with its street address, with no blank first line.
		return join("\n", this.complex, this.address, getCityLine());
	}

	/**
	 * The address on one line, for geocoding and for directions: street, city, state zip, country.
	 */
	public String getGeoLocationAddress() {
		return join(", ", this.address, getCityLine(), this.country);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The nine fields go in one array in this order, which createFromParcel reads back by
		// position; a new field needs both places changed.
		dest.writeStringArray(new String[] { name, address, city, state, zip, country, phone, hours, complex });
	}

	public static final Parcelable.Creator<StoreEntity> CREATOR = new Parcelable.Creator<StoreEntity>() {
		public StoreEntity createFromParcel(Parcel source) {
			String[] values = source.createStringArray();
			StoreEntity store = new StoreEntity();
			store.name = values[0];
			store.address = values[1];
			store.city = values[2];
			store.state = values[3];
			store.zip = values[4];
			store.country = values[5];
			store.phone = values[6];
			store.hours = values[7];
			store.complex = values[8];
			return store;
		}

		public StoreEntity[] newArray(int size) {
			return new StoreEntity[size];
		}
	};
}
