package com.qihoo.gamecenter.sdk.suspend.log;

import android.util.Log;

/**
 * The floating icon's error log.
 */
public class ErrorLogger {
    public static void log(String tag, Throwable e) {
        // The message is the throwable's toString, or "null" for a null throwable.
        Log.e(tag, String.valueOf(e), e);
    }
}
