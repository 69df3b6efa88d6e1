/*
 * Gathers the report module's log helpers and the small readers of device, network, app and
 * location values that the header calls. Most readers catch failures and answer with an empty
 * string, zero or null instead of throwing.
 */
package com.qihoo.sdk.report.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qihoo.channel.ChannelReader;
import com.qihoo.channel.Md5Util;
import com.qihoo.sdk.device.DeviceInfo;
import com.qihoo.sdk.report.location.LocationInfo;

/**
 * The report module's logging and the device and app values that the header reads.
 */
public class ReportUtil {

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static boolean hasFlag(long flags, int flag) {
        // Example: hasFlag(6, 2) is true because 6 is binary 110, while hasFlag(6, 1) is false.
        return (flags & flag) != 0;
    }

    /** Seconds since the epoch. */
    public static long getTimestamp() {
        // Integer division drops the milliseconds, so 12345 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    /** The manifest's "QHSTAT_APPKEY" meta-data; null when absent. */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing key and a failed package lookup all give null.
            return info.metaData == null ? null : info.metaData.getString("QHSTAT_APPKEY");
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 stands for a failed lookup.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getImsi(Context context) {
        try {
            // Reading the IMSI needs phone-state permission. Without it, the SecurityException is
            // caught below and the answer is empty.
            String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** A hash of the Android id and the IMSI. */
    public static String getM2(Context context, String imsi) {
        // DeviceInfo's M2 hashes IMEI, Android id and serial. This one hashes the Android id with
        // the IMSI the caller passes, so the two values differ.
        return Md5Util.md5(DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.AndroidID) + imsi);
    }

    public static String getCpuInfo() {
        // The first ABI is the device's preferred one. An empty list gives an empty string.
        return Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0];
    }

    /** The SIM operator's MCC+MNC, "" when unknown. */
    public static String getOperatorCode(String operator) {
        return operator == null ? "" : operator;
    }

    private static NetworkInfo network(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both end as null, which the two
        // getters below turn into an empty string.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The active network's type, such as WIFI or MOBILE; "" when offline. */
    public static String getNetType(Context context) {
        NetworkInfo info = network(context);
        return info == null ? "" : info.getTypeName();
    }

    /** The active network's subtype, such as LTE; "" when none. */
    public static String getNetworkEnv(Context context) {
        NetworkInfo info = network(context);
        // A null subtype name also gives an empty string.
        return info == null || info.getSubtypeName() == null ? "" : info.getSubtypeName();
    }

    /** The channel written in this app's APK. */
    public static String getChannel(Context context) {
        return ChannelReader.getChannel(context.getApplicationInfo().sourceDir);
    }

    public static String getBid(Context context) {
        // Answers null, not an empty string, when no bid is stored.
        return PrefsUtil.getString(context, "bid", null);
    }

    /** The last known position of any provider; null when none or not permitted. */
    public static LocationInfo getLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, in the order the manager lists them. The first
            // cached fix found is returned, and no new fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return new LocationInfo(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                }
            }
        } catch (Exception e) {
            // A SecurityException from missing location permission ends here, and the method
            // answers null.
            logWarn("Location", String.valueOf(e));
        }
        return null;
    }
}
