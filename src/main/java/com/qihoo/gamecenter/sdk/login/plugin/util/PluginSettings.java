/*
 * Static reads and writes on the private preferences file NAME: the saved token, and boolean flags
 * under keys the caller chooses.
 */
package com.qihoo.gamecenter.sdk.login.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login plug-in's saved settings, in the preferences file NAME; TOKEN is the saved sign-in.
 */
public class PluginSettings {
    public static final String NAME = "plugin_settings";
    public static final String TOKEN = "token";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    public static boolean getBoolean(Context context, String key, boolean fallback) {
        return prefs(context).getBoolean(key, fallback);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and returns only once the file is stored, so the flag is on
        // disk when this method returns.
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
