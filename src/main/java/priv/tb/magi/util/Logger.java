/*
 * Sends error and debug messages to the Android log under two fixed tags, optionally with a
 * throwable whose stack trace is logged too.
 */
package priv.tb.magi.util;

import android.util.Log;

/**
 * logger
 */
public class Logger {

	public static final String TagError = "MagiTagError";
	public static final String TagDebug = "MagiTagDebug";

	public static void e(String msg) {
		Log.e(TagError, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TagError, msg, tr);
	}

	public static void d(String msg) {
		Log.d(TagDebug, msg, null);
	}
	
	public static void d(String msg, Throwable tr) {
		Log.d(TagDebug, msg, tr);
	}
}
