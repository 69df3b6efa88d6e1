package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.util.Log;

/**
 * The login plug-in's log over android.util.Log; the parts of a message are joined.
 */
public class PluginLog {

    public static void info(String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // StringBuilder appends a null part as "null". No separator is put between parts.
            sb.append(part);
        }
        Log.i(tag, sb.toString());
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
