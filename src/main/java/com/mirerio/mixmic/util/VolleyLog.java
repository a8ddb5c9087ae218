/*
 * Formats a message with US locale rules, so digits and decimal points do not vary with the device
 * language, and writes it to the Android error log under the tag Volley.
 */
package com.mirerio.mixmic.util;

import android.util.Log;

import java.util.Locale;

public class VolleyLog {

	public static final String TAG = "Volley";

	public static void e(String format, Object... args) {
		Log.e(TAG, String.format(Locale.US, format, args));
	}
}
