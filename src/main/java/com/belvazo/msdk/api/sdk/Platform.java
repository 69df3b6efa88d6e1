package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.content.res.Configuration;

import com.belvazo.msdk.api.SQResultListener;

/**
 * What the platform's init leaves for its screens: the caller's orientation and its listener.
 */
public class Platform {
	public static Platform init;
	public static SQResultListener listener;
	private final int landScape;

	public Platform(Context context) {
		// Read once when constructed; a later rotation does not change what getLandScape returns.
		landScape = context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}

	/** 1 when the caller is in landscape, else 0. */
	public int getLandScape() {
		return landScape;
	}
}
