/*
 * Models implement this to fill themselves from one JSON object.
 */
package com.garraren.torydaily.model;

import org.json.JSONObject;

public interface ToryDailyEntity {
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject, Object bundle);
}
