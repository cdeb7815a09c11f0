// Stand-in for the Crittercism crash-reporting SDK (no reporting service here): accepts init.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	public static void init(Context context, String appId) {
		Log.d("Crittercism", "init " + appId);
	}
}
