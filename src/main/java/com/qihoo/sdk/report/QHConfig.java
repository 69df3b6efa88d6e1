package com.qihoo.sdk.report;

/**
 * The report module's settings: whether the OM2 id is preferred, and a fixed position.
 */
public class QHConfig {
    /**
     * Package-private: set from com.qihoo.sdk.report only, read through the getters. Unset values
     * are false or null.
     */
    static boolean useOM2;
    static String latitude;
    static String longitude;

    public static boolean isUseOM2() {
        return useOM2;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static String getLongitude() {
        return longitude;
    }
}
