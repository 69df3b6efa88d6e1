package com.qihoo.gamecenter.sdk.common.util;

import android.util.Log;

/**
 * The SDK's debug log over android.util.Log.
 */
public class Logger {
	public static void debug(String tag, String msg) {
		// debug writes at DEBUG priority and log at INFO, under the caller's tag.
		Log.d(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
