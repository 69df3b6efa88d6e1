package com.qihoo.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * The report module's stored values, in the preferences file NAME.
 */
public class PrefsUtil {
    public static final String NAME = "qh_stat";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long fallback) {
        return prefs(context).getLong(key, fallback);
    }

    public static String getString(Context context, String key, String fallback) {
        return prefs(context).getString(key, fallback);
    }

    /** The extra tags, stored as a JSON array under "ExtraTags"; null when there are none. */
    public static String[] getExtraTags(Context context) {
        try {
            // An absent entry reads as "[]" and gives no tags.
            JSONArray array = new JSONArray(getString(context, "ExtraTags", "[]"));
            String[] tags = new String[array.length()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = array.optString(i);
            }
            // An empty array gives null, like a missing one, so callers need only check for null.
            return tags.length == 0 ? null : tags;
        } catch (Exception e) {
            // Unparsable JSON also gives null.
            return null;
        }
    }
}
