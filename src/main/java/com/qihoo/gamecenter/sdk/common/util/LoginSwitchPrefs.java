/*
 * Keeps four integer login switches in the private preferences file "login_switch", one key per
 * switch. Every setter and getter goes through the shared set and get helpers. Each getter returns
 * the caller's fallback until its setter has stored a value.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;

/**
 * The login screen's switches (WeChat, one-key, SMS and random-account sign-in), as the server
 * sets them.
 */
public class LoginSwitchPrefs {
    private static void set(Context context, String key, int value) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        context.getSharedPreferences("login_switch", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private static int get(Context context, String key, int fallback) {
        return context.getSharedPreferences("login_switch", Context.MODE_PRIVATE).getInt(key, fallback);
    }

    public static void setWechatLogin(Context context, int value) {
        set(context, "wechat", value);
    }

    /**
     * The stored int is whatever the caller set; this class gives its values no meaning.
     */
    public static int getWechatLogin(Context context, int fallback) {
        return get(context, "wechat", fallback);
    }

    public static void setPluginOneKeyLogin(Context context, int value) {
        set(context, "one_key", value);
    }

    public static int getPluginOneKeyLogin(Context context, int fallback) {
        return get(context, "one_key", fallback);
    }

    public static void setPluginSmsLogin(Context context, int value) {
        set(context, "sms", value);
    }

    public static int getPluginSmsLogin(Context context, int fallback) {
        return get(context, "sms", fallback);
    }

    public static void setPluginRandomReg(Context context, int value) {
        set(context, "random_reg", value);
    }

    public static int getPluginRandomReg(Context context, int fallback) {
        return get(context, "random_reg", fallback);
    }
}
