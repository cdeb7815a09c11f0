/*
 * Fills a country or state from its JSON object and returns itself.
 */
package com.garraren.torydaily.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country or a state of the store locator: the name shown and the code sent to the web service.
 */
public class LocationEntity implements ToryDailyEntity {

	public String name;
	public String code;
	public boolean isState;

	@Override
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject, Object bundle) {
		// A missing key leaves its field as it was; isState is never set here.
		try {
			if (jsonObject.has("name")) {
				this.name = jsonObject.getString("name");
			}
			if (jsonObject.has("code")) {
				this.code = jsonObject.getString("code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
