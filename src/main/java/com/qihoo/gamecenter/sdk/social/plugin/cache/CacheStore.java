/*
 * Keeps reply strings in the private preferences file "social_cache" under caller-chosen keys; get
 * returns null for a key that was never stored or has been removed.
 */
package com.qihoo.gamecenter.sdk.social.plugin.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replies kept for offline use, by key.
 */
public class CacheStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("social_cache", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
