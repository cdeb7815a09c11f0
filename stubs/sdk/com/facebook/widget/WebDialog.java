// Stand-in for the Facebook Android SDK 3.x WebDialog (no web dialog or Graph service here).
// show() completes on the main looper: with an error when the session is not open, else it
// posts at once, records the post (its parameters plus "post_id") and hands on the post id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The context is ignored, as no dialog is shown.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}

	private static final List<Bundle> posted = new ArrayList<Bundle>();
	private static int lastId;

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (session == null || !session.isOpened()) {
					if (listener != null)
						listener.onComplete(null, new FacebookException("The session is not open"));
					return;
				}
				Bundle values = new Bundle();
				// Post ids are feed_1, feed_2 and so on, counted across every dialog of the
				// process, in place of the id the Graph API gives.
				values.putString("post_id", "feed_" + (++lastId));
				Bundle post = new Bundle(parameters);
				post.putAll(values);
				posted.add(post);
				if (listener != null)
					listener.onComplete(values, null);
			}
		});
	}

	/** The feed posts made so far, oldest first; a test may clear it. */
	public static List<Bundle> getPosted() {
		return posted;
	}
}
