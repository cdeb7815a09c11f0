/*
 * Holds the notification choices and converts them to and from JSON under the keys
 * local-notifications, notify-time and disabled-categories. The disabled list holds each label at
 * most once, kept so by addToDisabledCategories.
 */
package com.garraren.torydaily.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's push notification choices: local (postal code) notifications, the hour of the day
 * (0-23) and the categories turned off, kept by their lowercase label.
 */
public class NotificationsSettings implements ToryDailyEntity {

	public boolean localNotifications;
	public int notifyTime;
	private ArrayList<String> disabledCategories = new ArrayList<String>();

	public boolean isInDisabledCategories(String category) {
		// Matching uses equals, so the label must be passed in the same lowercase form it was
		// stored in.
		return this.disabledCategories.contains(category);
	}

	public void addToDisabledCategories(String category) {
		if (!this.disabledCategories.contains(category)) {
			this.disabledCategories.add(category);
		}
	}

	public void removeFromDisabledCategories(String category) {
		// Removes the label's single entry; an absent label changes nothing.
		this.disabledCategories.remove(category);
	}

	@Override
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject, Object bundle) {
		try {
			// All three keys are required: a missing one throws, the catch logs it, and the fields
			// read before it keep their new values. The list is cleared only after its array is
			// found, so a missing array keeps the old list.
			this.localNotifications = jsonObject.getBoolean("local-notifications");
			this.notifyTime = jsonObject.getInt("notify-time");
			JSONArray array = jsonObject.getJSONArray("disabled-categories");
			this.disabledCategories.clear();
			for (int i = 0; i < array.length(); i++) {
				this.disabledCategories.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public JSONObject serializeToJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("local-notifications", this.localNotifications);
			jsonObject.put("notify-time", this.notifyTime);
			jsonObject.put("disabled-categories", new JSONArray(this.disabledCategories));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
