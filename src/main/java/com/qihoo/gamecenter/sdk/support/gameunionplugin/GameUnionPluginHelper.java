/*
 * Reads the white list from preferences on every call and answers true when the URL starts with
 * any listed prefix.
 */
package com.qihoo.gamecenter.sdk.support.gameunionplugin;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.PrefUtil;

import org.json.JSONArray;

/**
 * Deep links that the game settings white-list ("deeplink_white_list", a JSON array of prefixes).
 */
public class GameUnionPluginHelper {
    public static boolean isSupportedUrl(Context context, String url) {
        try {
            JSONArray list = new JSONArray(PrefUtil.getString(context, "deeplink_white_list", "[]"));
            for (int i = 0; i < list.length(); i++) {
                String prefix = list.optString(i);
                // An empty prefix would match every URL, so it is skipped; a null url never
                // matches.
                if (!TextUtils.isEmpty(prefix) && url != null && url.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Stored text that is not a JSON array makes every URL unsupported.
            return false;
        }
        return false;
    }
}
