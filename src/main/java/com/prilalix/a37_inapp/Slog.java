package com.prilalix.a37_inapp;

import android.util.Log;

/**
 * Verbose logging under the game's tag.
 */
public class Slog {
	private static final String TAG = "a37_inapp";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		// Unlike v(msg), this logs a null message as the text null.
		Log.v(tag, String.valueOf(msg));
	}
}
