package com.qihoo.sdk.report;

/**
 * Values shared by the report module; platform is the host platform's name when one is set.
 */
public class ReportGlobals {
    /**
     * Null until set.
     */
    public static String platform;
}
