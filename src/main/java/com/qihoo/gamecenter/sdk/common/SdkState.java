package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

/**
 * The context that last called into the SDK.
 */
public class SdkState {
	/**
	 * Static, so it holds the context until it is replaced.
	 */
	public static Context currentContext;
}
