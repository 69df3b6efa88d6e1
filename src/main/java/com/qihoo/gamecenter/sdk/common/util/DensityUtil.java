/*
 * Reads SDK settings from the app's own manifest meta-data, scales sizes to the screen, and checks
 * whether another package is installed. The three id getters share one lookup, metaData. It turns
 * a missing package, a missing meta-data bundle or a missing key into an empty string.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Screen density conversions, the app's SDK ids from its manifest, installed packages.
 */
public class DensityUtil {
    /** The manifest's meta-data value; "" when absent. */
    private static String metaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A numeric manifest value comes back as its decimal text through String.valueOf.
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppId(Context context) {
        return metaData(context, "QHOPENSDK_APPID");
    }

    public static String getAppKey(Context context) {
        return metaData(context, "QHOPENSDK_APPKEY");
    }

    public static String getSignKey(Context context) {
        return metaData(context, "QHOPENSDK_PRIVATEKEY");
    }

    /** The item at the index; null past the end. */
    public static String getItem(int index, String[] items) {
        // Only the upper bound is tested; a null array also gives null.
        return items != null && index < items.length ? items[index] : null;
    }

    /** A font size scaled down for screens narrower than 360 dp. */
    public static float adjustFontSize(Context context, float size) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        // Example: at 320 dp, size 16 becomes 16 * 320 / 360, about 14.2. A width of 0, meaning
        // undefined, leaves the size unchanged.
        return widthDp > 0 && widthDp < 360 ? size * widthDp / 360f : size;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 is 4.5, plus 0.5 is 5.0, giving 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
