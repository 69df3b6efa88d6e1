package com.belvazo.msdk.api.sdk;

import android.content.Context;

/**
 * The exit screen's caller: its context, and whether that activity is closed on exit.
 */
public class _360 extends Platform {
	public static Context mContext;
	/**
	 * Starts true, so the caller's activity is closed on exit unless this is cleared.
	 */
	public static boolean isNeedKillParentActivity = true;

	private _360(Context context) {
		super(context);
	}
}
