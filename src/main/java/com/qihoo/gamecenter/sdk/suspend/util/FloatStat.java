package com.qihoo.gamecenter.sdk.suspend.util;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.stat.StatReporter;

import java.util.Collections;

/**
 * The floating icon's stats: an event and the app it concerns.
 */
public class FloatStat {
    public static void report(String eventId, String pkgName, Context context) {
        // The map has one entry: key "pkg", value the app's package name. It is immutable.
        StatReporter.onEvent(context, eventId, Collections.singletonMap("pkg", pkgName));
    }
}
