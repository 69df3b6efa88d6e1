/*
 * Static wrappers that pass a tag and message to the platform log at warning or info level.
 */
package com.qihoo.channel;

import android.util.Log;

import java.util.Arrays;

/**
 * The channel reader's log over android.util.Log.
 */
public class DebugLog {

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, byte[] data) {
        // Bytes print as signed decimals in brackets.
        Log.i(tag, Arrays.toString(data));
    }
}
