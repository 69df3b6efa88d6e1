package com.qihoo.gamecenter.sdk.common.util;

import android.util.Log;

/**
 * Debug traces of the floating views.
 */
public class TraceLog {
    public static void debug(String tag, String msg) {
        // Writes at DEBUG priority under the caller's tag.
        Log.d(tag, msg);
    }
}
