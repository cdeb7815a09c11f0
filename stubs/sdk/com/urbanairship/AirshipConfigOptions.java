// Stand-in for Urban Airship 2.x AirshipConfigOptions: the settings read from
// assets/airshipconfig.properties (of them, only the GCM sender is read here).
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

	public String gcmSender;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		AirshipConfigOptions options = new AirshipConfigOptions();
		Properties p = new Properties();
		try {
			InputStream in = context.getAssets().open("airshipconfig.properties");
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("AirshipConfigOptions", "airshipconfig.properties not read", e);
		}
		options.gcmSender = p.getProperty("gcmSender");
		return options;
	}
}
