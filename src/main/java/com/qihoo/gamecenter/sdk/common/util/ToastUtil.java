/*
 * Shows toasts. The two shorter overloads pass Toast.LENGTH_SHORT and funnel into the
 * four-argument one.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts for the SDK's messages.
 */
public class ToastUtil {
	public static void show(Context context, String msg) {
		show(context, msg, Toast.LENGTH_SHORT, 0);
	}

	public static void show(Context context, String msg, int gravity) {
		show(context, msg, Toast.LENGTH_SHORT, gravity);
	}

	/** gravity 0 keeps the default position. */
	public static void show(Context context, String msg, int duration, int gravity) {
		Toast toast = Toast.makeText(context, msg, duration);
		// Gravity 0 means no change, so a caller cannot request Gravity.NO_GRAVITY, which is also
		// 0, explicitly.
		if (gravity != 0) {
			toast.setGravity(gravity, 0, 0);
		}
		toast.show();
	}
}
