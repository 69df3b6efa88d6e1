/*
 * Static wrappers over android.util.Log. log writes at info level, and debug, verbose and warn
 * write at the levels their names give. Each one passes the message through String.valueOf, so a
 * null message is logged as the text null.
 */
package com.qihoo.pushsdk.util;

import android.util.Log;

/**
 * The push client's log over android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable e) {
        Log.i(tag, String.valueOf(msg), e);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable e) {
        Log.d(tag, String.valueOf(msg), e);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg, Throwable e) {
        Log.v(tag, String.valueOf(msg), e);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
