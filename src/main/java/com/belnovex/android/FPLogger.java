/*
 * Forwards each log level of the SDK to the matching android.util.Log method, with the same tag,
 * message and throwable.
 */
package com.belnovex.android;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public class FPLogger {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
