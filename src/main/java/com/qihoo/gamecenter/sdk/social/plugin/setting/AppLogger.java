package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.util.Log;

/**
 * The social plug-in's log over android.util.Log; the parts of a message are joined, and a
 * Throwable among them is logged with its stack.
 */
public class AppLogger {

    private static void write(int level, String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        Throwable error = null;
        for (Object part : parts) {
            // Only the last Throwable among the parts is kept, and it is left out of the joined
            // text. A null part appears as "null".
            if (part instanceof Throwable) {
                error = (Throwable) part;
            } else {
                sb.append(part);
            }
        }
        // With a Throwable, its stack trace follows the text on a new line.
        Log.println(level, tag, error == null ? sb.toString() : sb + "\n" + Log.getStackTraceString(error));
    }

    /**
     * log and info both write at INFO level.
     */
    public static void log(String tag, Object... parts) {
        write(Log.INFO, tag, parts);
    }

    public static void info(String tag, Object... parts) {
        write(Log.INFO, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        write(Log.DEBUG, tag, parts);
    }

    public static void error(String tag, Object... parts) {
        write(Log.ERROR, tag, parts);
    }
}
