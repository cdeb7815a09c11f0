// Stand-in for Urban Airship 2.x PushPreferences: holds the push id (APID) once push is enabled.
package com.urbanairship.push;

public class PushPreferences {

	private String pushId;

	void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getPushId() {
		return pushId;
	}
}
