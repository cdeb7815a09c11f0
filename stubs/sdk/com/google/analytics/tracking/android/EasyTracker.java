// Stand-in for the Google Analytics v2 SDK's EasyTracker (no analytics service here).
// It logs each view and event it is sent and keeps the last few in memory for tests.
// The app assigns getTracker() to an EasyTracker, so the tracker is the EasyTracker itself.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final int KEPT = 20;
	private static final EasyTracker INSTANCE = new EasyTracker();

	private final List<String> sent = new ArrayList<String>();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static EasyTracker getTracker() {
		return INSTANCE;
	}

	/**
	 * Empty: the SDK's setContext reads the app's analytics settings through the context; here
	 * nothing depends on it.
	 */
	public void setContext(Context context) {
	}

	public void sendView(String screen) {
		record("view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		record("event " + category + "|" + action + "|" + label + "|" + value);
	}

	/** The last sent items, oldest first, e.g. "view /home" or "event Share|Email|12|-1". */
	public synchronized List<String> getSent() {
		return new ArrayList<String>(sent);
	}

	private synchronized void record(String item) {
		Log.d(TAG, item);
		sent.add(item);
		if (sent.size() > KEPT)
			sent.remove(0);
	}
}
