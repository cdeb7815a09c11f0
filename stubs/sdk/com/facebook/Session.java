// Stand-in for the Facebook Android SDK 3.x Session (no sign-in service here). Opening with the
// login UI allowed signs in at once; the sign-in (its permissions) is kept in SharedPreferences so
// a later open without the login UI restores it. Publish permissions asked for are granted. State
// changes reach the session's callbacks on the main looper, as the SDK's do.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		/**
		 * The activity is not kept: no permission dialog is shown, unlike in the SDK.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static final String PREFS = "com.facebook.stub.session";
	private static final String KEY_PERMISSIONS = "permissions";

	private static Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	private Session(Context context) {
		this.context = context;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Returns null, calling nobody, when there is no kept sign-in and no login UI is allowed. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		String kept = prefs(activity).getString(KEY_PERMISSIONS, null);
		if (kept == null && !allowLoginUI)
			return null;
		Session session = new Session(activity.getApplicationContext());
		if (kept != null && kept.length() > 0)
			session.permissions.addAll(Arrays.asList(kept.split(",")));
		if (callback != null)
			session.callbacks.add(callback);
		activeSession = session;
		session.setState(SessionState.OPENED);
		return session;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String permission : request.permissions)
			if (!permissions.contains(permission))
				permissions.add(permission);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false and ignores the result: no login goes through an activity here, while the
		// SDK's Session completes a login from it and returns true.
		return false;
	}

	public final void closeAndClearTokenInformation() {
		prefs(context).edit().remove(KEY_PERMISSIONS).commit();
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	public final List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	private void setState(final SessionState newState) {
		state = newState;
		if (isOpened())
			prefs(context).edit().putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
		final List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : toCall)
					callback.call(Session.this, newState, null);
			}
		});
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
