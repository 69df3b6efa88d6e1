package com.qihoo.gamecenter.sdk.hook;

import android.util.Log;

/**
 * The pay hooks' log over android.util.Log.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logMessage(String msg) {
        // Uses the fixed tag "hook" at INFO priority, for messages without a caller tag.
        Log.i("hook", msg);
    }
}
