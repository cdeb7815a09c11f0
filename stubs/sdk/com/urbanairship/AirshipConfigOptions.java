// Stand-in for Urban Airship 2.x AirshipConfigOptions: the settings read from
// assets/airshipconfig.properties.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public String gcmSender;
	public String transport;
	public boolean inProduction;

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
		options.developmentAppKey = p.getProperty("developmentAppKey");
		options.developmentAppSecret = p.getProperty("developmentAppSecret");
		options.productionAppKey = p.getProperty("productionAppKey");
		options.productionAppSecret = p.getProperty("productionAppSecret");
		options.gcmSender = p.getProperty("gcmSender");
		options.transport = p.getProperty("transport");
		options.inProduction = Boolean.parseBoolean(p.getProperty("inProduction"));
		return options;
	}
}
