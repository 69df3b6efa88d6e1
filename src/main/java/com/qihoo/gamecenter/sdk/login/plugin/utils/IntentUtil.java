package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.content.Intent;

/**
 * Reads the SDK's extras.
 */
public class IntentUtil {
    /** The screen title: WEBVIEW_LAYER_EXTRA_TITLE, else "title"; null when neither. */
    public static String extractTitle(Intent intent) {
        // The SDK's extra wins, even when it holds an empty string.
        String title = intent.getStringExtra("WEBVIEW_LAYER_EXTRA_TITLE");
        return title != null ? title : intent.getStringExtra("title");
    }
}
