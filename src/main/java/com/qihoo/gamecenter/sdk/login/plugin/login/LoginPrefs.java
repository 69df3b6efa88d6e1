/*
 * Stores login settings in the private preferences file "login_prefs": two texts, an SMS number
 * and three registration booleans, each written by its own setter with commit. Only the SMS number
 * has a getter, which returns the caller's fallback until the number is set.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login screen's texts and registration switches, as the server sets them.
 */
public class LoginPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
    }

    public static void setGreeting(Context context, String value) {
        prefs(context).edit().putString("greeting", value).commit();
    }

    public static void setQikuUrl(Context context, String value) {
        prefs(context).edit().putString("qiku_url", value).commit();
    }

    public static void setPhoneRegEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("phone_reg", value).commit();
    }

    public static void setSimRegClosed(Context context, boolean value) {
        // Unlike setPhoneRegEnabled, true here means registration is closed.
        prefs(context).edit().putBoolean("sim_reg_closed", value).commit();
    }

    public static void setNoSimRegClosed(Context context, boolean value) {
        prefs(context).edit().putBoolean("nosim_reg_closed", value).commit();
    }

    public static void setSmsNumber(Context context, String value) {
        prefs(context).edit().putString("sms_number", value).commit();
    }

    public static String getSmsNumber(Context context, String fallback) {
        return prefs(context).getString("sms_number", fallback);
    }
}
