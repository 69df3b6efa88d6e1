/*
 * Holds the application context that init captures once, and reads process-wide values for the
 * report header: stored settings through PrefsUtil, the package version, the time-zone offset,
 * installed packages and sensors. getVersionName and getAppList use the stored context.
 * getAppContext uses the caller's context when init has not run, and getSharedContext returns null
 * in that case.
 */
package com.qihoo.sdk.report.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.qihoo.sdk.report.config.ReportConfig;

import java.util.TimeZone;

/**
 * The report module's process state: the application context and what is read from it.
 */
public class GlobalState {
    public static final String LIB_VERSION = "2.4.10";
    private static Context appContext;

    public static void init(Context context) {
        // Only the first call stores a context, and later calls keep it. Storing the application
        // context means no activity is held.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static Context getAppContext(Context context) {
        return appContext != null ? appContext : context.getApplicationContext();
    }

    public static Context getSharedContext() {
        return appContext;
    }

    /** The stored "ReportConfig" mask; null when none is stored. */
    public static ReportConfig getReportConfig(Context context) {
        // -1 marks an absent key, so any stored negative mask also gives null.
        long mask = PrefsUtil.getLong(context, "ReportConfig", -1L);
        return mask < 0 ? null : new ReportConfig(mask);
    }

    public static long getFlags(Context context) {
        return PrefsUtil.getLong(context, "Flags", 0L);
    }

    public static String getVersionName() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLibVersion() {
        return LIB_VERSION;
    }

    /** Hours from UTC. */
    public static float getTimeZoneOffset() {
        // The raw offset leaves out daylight saving. For example, an offset of 19800000 ms gives
        // 5.5 hours.
        return TimeZone.getDefault().getRawOffset() / 3600000f;
    }

    /** The installed packages, comma separated. */
    public static String getAppList() {
        StringBuilder sb = new StringBuilder();
        for (PackageInfo info : appContext.getPackageManager().getInstalledPackages(0)) {
            sb.append(sb.length() == 0 ? "" : ",").append(info.packageName);
        }
        return sb.toString();
    }

    /** One bit per sensor type that the device has. */
    public static long getSensorFlags(Context context) {
        long flags = 0;
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager != null) {
            for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) {
                // A long shift uses only the low six bits of the count, so type 65 would set bit 1
                // again; types from 64 up are skipped. A type-1 sensor sets bit 1, which is value
                // 2.
                if (sensor.getType() < 64) {
                    flags |= 1L << sensor.getType();
                }
            }
        }
        return flags;
    }
}
