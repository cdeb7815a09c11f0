// Stand-in for Urban Airship 2.x PushManager (no push service here). It keeps the intent
// receiver and tags it is given, and names the actions and extras a push broadcast carries.
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static final PushManager INSTANCE = new PushManager();

	private final PushPreferences preferences = new PushPreferences();
	private Class<? extends BroadcastReceiver> intentReceiver;
	private Set<String> tags = new HashSet<String>();

	public static PushManager shared() {
		return INSTANCE;
	}

	/** Registers at once: the device gets its push id (APID), kept for the process. */
	public static void enablePush() {
		if (INSTANCE.preferences.getPushId() == null)
			INSTANCE.preferences.setPushId(UUID.randomUUID().toString());
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return intentReceiver;
	}

	public void setTags(Set<String> tags) {
		this.tags = new HashSet<String>(tags);
	}

	public Set<String> getTags() {
		return tags;
	}
}
