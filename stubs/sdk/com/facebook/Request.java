// Stand-in for the Facebook Android SDK 3.x Request (no Graph service here). executeAsync records
// the request in a list a test can read and completes on the main looper: with an error when the
// session is not open, else with a result ("me" gives the signed-in user's name).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	static final String USER_NAME = "Test User";

	private static final List<Request> executed = new ArrayList<Request>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is dropped and no request is sent anywhere; the answer depends only on the
	 * session and the path.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		}).executeAsync();
	}

	public void executeAsync() {
		synchronized (executed) {
			executed.add(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onCompleted(respond());
			}
		});
	}

	private Response respond() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError("The session is not open"));
		Map<String, Object> values = new HashMap<String, Object>();
		// Any path other than me gets an empty object here, where the SDK returns what the Graph
		// API sends.
		if ("me".equals(graphPath))
			values.put("name", USER_NAME);
		return new Response(new GraphObjectMap(values), null);
	}

	/** The requests executed so far, oldest first; a test may clear it. */
	public static List<Request> getExecutedRequests() {
		return executed;
	}

	public final String getGraphPath() {
		return graphPath;
	}

	public final Bundle getParameters() {
		return parameters;
	}
}
