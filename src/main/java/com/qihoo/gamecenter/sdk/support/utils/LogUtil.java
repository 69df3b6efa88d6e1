/*
 * Thin wrappers over android.util.Log that join their varargs parts with StringBuilder.append,
 * adding no separator; logMessage alone uses the fixed tag.
 */
package com.qihoo.gamecenter.sdk.support.utils;

import android.util.Log;

/**
 * The support module's logging over android.util.Log; the parts of a message are joined.
 */
public class LogUtil {
	private static final String TAG = "support";

	/**
	 * Null parts print as "null", so join("id=", 7, null) gives "id=7null".
	 */
	private static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static void log(String tag, Object... parts) {
		Log.i(tag, join(parts));
	}

	public static void debug(String tag, Object... parts) {
		Log.d(tag, join(parts));
	}

	public static void error(String tag, Object... parts) {
		Log.e(tag, join(parts));
	}

	public static void logError(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void logException(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void logMessage(String msg) {
		Log.i(TAG, msg);
	}
}
