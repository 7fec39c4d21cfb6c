package com.tapjoy.common.utility;

import android.util.Log;

/**
 * The library's log: info and error lines on android.util.Log.
 */
public class TapjoyLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
