package com.qihoo.gamecenter.sdk.common.utils;

import android.util.Log;

/**
 * Traces of the SDK's entry points.
 */
public class TraceLog {
    public static void trace(String tag, String msg) {
        // Unlike the util TraceLog, this one writes at INFO priority.
        Log.i(tag, msg);
    }
}
