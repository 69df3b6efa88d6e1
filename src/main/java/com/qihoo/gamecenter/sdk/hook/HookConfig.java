package com.qihoo.gamecenter.sdk.hook;

import android.util.Log;

/**
 * Which pay screens the SDK watches, as the game settings switch them; apply puts them in force.
 */
public class HookConfig {
    public static boolean hookPayActivity;
    public static boolean hookWebView;
    static boolean payActivityHooked;
    static boolean webViewHooked;

    public static void apply() {
        // Changes to the public switches take effect only when apply copies them into the
        // package-visible state.
        payActivityHooked = hookPayActivity;
        webViewHooked = hookWebView;
        Log.i("HookConfig", "pay activity hooked " + payActivityHooked + ", web view hooked " + webViewHooked);
    }
}
