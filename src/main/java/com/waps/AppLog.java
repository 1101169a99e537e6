/*
 * Three static pass-throughs: each method calls the android.util.Log method of the same name with
 * the same tag and message.
 */
package com.waps;

import android.util.Log;

/**
 * Hands the SDK's log messages to android.util.Log at their level.
 */
public class AppLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
