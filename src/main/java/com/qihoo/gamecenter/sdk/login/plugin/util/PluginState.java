/*
 * Saves the plug-in's state as the int "state" in the same preferences file as PluginSettings, and
 * reportState also sends it with a detail text to StatReporter as a "plugin_state" event.
 */
package com.qihoo.gamecenter.sdk.login.plugin.util;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.stat.StatReporter;

import java.util.HashMap;

/**
 * The login plug-in's state (1 done, 3 real-name check), kept with PluginSettings and reported.
 */
public class PluginState {

    public static void setState(Context context, int state) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PluginSettings.NAME, Context.MODE_PRIVATE).edit().putInt("state", state).apply();
    }

    public static void reportState(Context context, int state, String detail) {
        setState(context, state);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("state", String.valueOf(state));
        params.put("detail", detail);
        StatReporter.onEvent(context, "plugin_state", params);
    }
}
