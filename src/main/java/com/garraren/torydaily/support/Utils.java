/*
 * Stateless helpers, except for the typeface map, which lives for the whole process and is guarded
 * by its own lock.
 */
package com.garraren.torydaily.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;

/**
 * Static helpers shared by the screens, views and the web service handler.
 */
public class Utils {

	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/**
	 * True for a string with some text in it; null, blank and the literal "null" (a JSON null read
	 * with getString) count as no value.
	 */
	public static boolean IsNotNull(String value) {
		// Examples: "  " and " NULL " give false, and " x " gives true.
		return value != null && value.trim().length() > 0 && !value.trim().equalsIgnoreCase("null");
	}

	/**
	 * A high density screen (hdpi and above) counts as the web service's "Retina" device.
	 */
	public static boolean isHiresDevice(Context context) {
		// 1.5 is the hdpi density, so mdpi (1.0) and lower densities do not count as high
		// resolution.
		return context.getResources().getDisplayMetrics().density >= 1.5f;
	}

	public static int convertDpToPixel(Context context, int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The string resource holds the font's path in assets. Typefaces are kept once loaded, since
	 * cells and pages ask for them again and again.
	 */
	public static Typeface GetTypeface(Context context, int fontPathResId) {
		String path = context.getString(fontPathResId);
		// The lock makes the check and the insert one step when several threads ask for the same
		// font. The key is the path, not the resource id, so two ids with the same path share one
		// Typeface.
		synchronized (typefaces) {
			Typeface typeface = typefaces.get(path);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), path);
				typefaces.put(path, typeface);
			}
			return typeface;
		}
	}

	public static void makePhoneCall(Activity activity, String phoneNumber) {
		// ACTION_CALL places the call without showing the dialer, and it needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		activity.startActivity(intent);
	}

	/**
	 * "March" gives "3". A name that is not an English month comes back unchanged.
	 */
	public static String MonthNameToNumber(String monthName) {
		String[] months = new DateFormatSymbols(Locale.US).getMonths();
		// Only the twelve calendar months are compared. Matching ignores case but needs the full
		// name: "march" gives "3", "Mar" comes back as it is, and the result has no leading zero.
		for (int i = 0; i < 12; i++) {
			if (months[i].equalsIgnoreCase(monthName)) {
				return String.valueOf(i + 1);
			}
		}
		return monthName;
	}

	/**
	 * Rewrites a date from one pattern to another; a date that does not parse gives "".
	 */
	public static String ConvertDateToFormat(String fromFormat, String toFormat, String date) {
		try {
			// Both patterns use Locale.US, so month and day names parse and print in English
			// whatever the device language. A null date also ends in the catch.
			return new SimpleDateFormat(toFormat, Locale.US).format(new SimpleDateFormat(fromFormat, Locale.US).parse(date));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The UTF-8 text of a file in assets; "" if it can't be read.
	 */
	public static String readFileAsString(Context context, String assetName) {
		try {
			InputStream in = context.getAssets().open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
