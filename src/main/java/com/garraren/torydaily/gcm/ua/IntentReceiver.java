/*
 * Turns Urban Airship push intents into app actions: a received push is re-broadcast with its
 * alert text, post id and notification id, and an opened notification starts MainActivity in push
 * launch mode with the post id.
 */
package com.garraren.torydaily.gcm.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garraren.torydaily.MainActivity;
import com.urbanairship.push.PushManager;

/**
 * Urban Airship's push intents. A received push is handed on to the open screens (BaseActivity
 * listens for PUSH_RECEIVED_BROADCAST); an opened notification starts MainActivity on the post.
 */
public class IntentReceiver extends BroadcastReceiver {

	private static final String PUSH_RECEIVED_BROADCAST = "com.torydaily.messages.push.received";
	// The custom payload key of a push: a post id or a web address.
	private static final String EXTRA_POST_ID = "other.post-id";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			Intent i = new Intent(PUSH_RECEIVED_BROADCAST);
			i.putExtra("msg", intent.getStringExtra(PushManager.EXTRA_ALERT));
			i.putExtra(EXTRA_POST_ID, intent.getStringExtra(EXTRA_POST_ID));
			// A push without a notification id passes 0.
			i.putExtra("id", intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, 0));
			context.sendBroadcast(i);
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra(MainActivity.EXTRA_LAUNCH_MODE, MainActivity.LAUNCH_MODE_FROM_PUSH);
			i.putExtra(MainActivity.EXTRA_LAUNCH_POST_ID, intent.getStringExtra(EXTRA_POST_ID));
			// CLEAR_TOP: MainActivity has no onNewIntent, so a running one must be created again
			// to read the post id.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is set above because this context is not an activity, and starting an
			// activity from one needs a new task.
			context.startActivity(i);
		}
	}
}
