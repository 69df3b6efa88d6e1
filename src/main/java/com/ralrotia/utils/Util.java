/*
 * Saves the signed-in name, password and token in the default shared preferences, and reads the
 * name back; it is empty when none was saved.
 */
package com.ralrotia.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The signed-in account's saved name, password and token.
 */
public class Util {

	public static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
	}

	public static void setUsername(Context context, String value) {
		save(context, "username", value);
	}

	public static void setPassword(Context context, String value) {
		save(context, "password", value);
	}

	public static void setToken(Context context, String value) {
		save(context, "token", value);
	}

	private static void save(Context context, String key, String value) {
		// Unlike apply, commit writes to disk before it returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
