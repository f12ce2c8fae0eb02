/*
 * Thin static wrappers over android.util.Log at the debug, info, verbose and error levels.
 */
package com.neusoft.saca.cloudpush.sdk.log;

import android.util.Log;

/**
 * 云推送日志
 */
public class CPLog {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", so a null message still
		// produces a log line.
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
