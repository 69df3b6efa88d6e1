/*
 * Reads and writes string and integer settings in the private preferences file "sdk_prefs". Each
 * call opens the file by name through prefs.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings from the server, in the preferences file "sdk_prefs".
 */
public class PrefUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String fallback) {
        return prefs(context).getString(key, fallback);
    }

    public static void putString(Context context, String key, String value) {
        // commit saves synchronously on the calling thread. putString and putInt share one file,
        // so a key stored as an int and later read with getString throws ClassCastException.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }
}
