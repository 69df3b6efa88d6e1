package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

/**
 * The report module's agent: error reports, logging switch, and the extra tag slots.
 */
public class QHStatAgent {
    public enum ExtraTagIndex { Ex1, Ex2, Ex3, Ex4, Ex5 }

    public static boolean isLoggingEnabled() {
        // True unless the "QHStat" tag's log level is set above INFO.
        return Log.isLoggable("QHStat", Log.INFO);
    }

    public static void onError(Context context, String error, String source) {
        // Logs the error with its source in front.
        Log.e("QHStat", source + ": " + error);
    }
}
