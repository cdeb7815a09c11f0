// Part of the Facebook Android SDK 3.x stand-in: a Graph result held as a map of properties.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.Map;

class GraphObjectMap implements GraphUser {

	private final Map<String, Object> values;

	GraphObjectMap(Map<String, Object> values) {
		this.values = values;
	}

	public String getName() {
		return (String) values.get("name");
	}
}
