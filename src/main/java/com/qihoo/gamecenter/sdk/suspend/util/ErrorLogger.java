/*
 * Writes the message at warning level under the caller's tag.
 */
package com.qihoo.gamecenter.sdk.suspend.util;

import android.util.Log;

/**
 * The floating icon's log.
 */
public class ErrorLogger {
    public static void log(String tag, String msg) {
        Log.w(tag, msg);
    }
}
