/*
 * An event id string, in the form StatReporter.onEvent takes.
 */
package com.qihoo.gamecenter.sdk.common.stat;

public class StatEvents {
    public static final String FLOAT_ICON_CLICK = "360sdk_support_floaticon_click";
}
