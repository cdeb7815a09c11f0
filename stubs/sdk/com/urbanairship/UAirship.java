// Stand-in for Urban Airship 2.x UAirship (no push service here): takeOff keeps the options.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

public class UAirship {

	private static AirshipConfigOptions options;

	public static void takeOff(Application app, AirshipConfigOptions airshipConfigOptions) {
		options = airshipConfigOptions;
		Log.d("UAirship", "takeOff, gcmSender=" + options.gcmSender);
	}

	public static AirshipConfigOptions getOptions() {
		return options;
	}
}
