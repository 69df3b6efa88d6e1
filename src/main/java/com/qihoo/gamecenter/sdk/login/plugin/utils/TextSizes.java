package com.qihoo.gamecenter.sdk.login.plugin.utils;

/**
 * Text sizes of the SDK's screens, in dp.
 */
public class TextSizes {
    /**
     * setTextSize(float) on its own treats a value as sp, not dp.
     */
    public static final float TITLE = 16.0f;
    public static final float MESSAGE = 14.0f;
    public static final float LINK = 14.0f;
    public static final float hintTextSize = 13.0f;
    public static final float tabTextSize = 15.0f;
}
