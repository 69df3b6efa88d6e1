/*
 * Keeps two per-user values in the private file "real_name", each key being a prefix plus the user
 * id: a checked flag under "checked_" and a status under "status_". needsCheck reads the status
 * that saveStatus stored.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per user: whether the real-name screen was shown, and the verified status (1 verified).
 */
public class RealNamePrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("real_name", Context.MODE_PRIVATE);
    }

    public static boolean isChecked(Context context, String userId) {
        // A null userId makes the key "checked_null", which every call with null shares.
        return prefs(context).getBoolean("checked_" + userId, false);
    }

    public static void setChecked(Context context, boolean checked, String userId) {
        prefs(context).edit().putBoolean("checked_" + userId, checked).commit();
    }

    public static void saveStatus(Context context, int status, String userId) {
        prefs(context).edit().putInt("status_" + userId, status).commit();
    }

    /** True until the user is verified. */
    public static boolean needsCheck(Context context, String userId) {
        // A user with no stored status reads 0 and so still needs the check. Status 2 also needs
        // it; only 1 clears it.
        return prefs(context).getInt("status_" + userId, 0) != 1;
    }
}
