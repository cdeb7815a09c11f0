/*
 * Reads and writes the category list as JSON; serializeToJSON writes the form initializeFromJSON
 * reads, so a saved copy reads back the same.
 */
package com.garraren.torydaily.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web service's metadata: the list of post categories ({"categories":[...]}). Saved as the
 * JSON of serializeToJSON and read back through initializeFromJSON.
 */
public class MetaDataEntity implements ToryDailyEntity {

	public String[] categories;

	@Override
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject, Object bundle) {
		try {
			// Without the key, categories keep their current value, null on a new object.
			if (jsonObject.has("categories")) {
				JSONArray array = jsonObject.getJSONArray("categories");
				this.categories = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					this.categories[i] = array.getString(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public JSONObject serializeToJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			// A null list writes no key, so it reads back null; an empty list writes [] and reads
			// back empty.
			if (this.categories != null) {
				JSONArray array = new JSONArray();
				for (String category : this.categories) {
					array.put(category);
				}
				jsonObject.put("categories", array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
