package com.qihoo.gamecenter.sdk.suspend.floatwindow.icon;

/**
 * The floating icon's current picture.
 */
public class FloatIconInfo {
    /**
     * The picture's URL. It is null until assigned.
     */
    public String iconUrl;
}
