package com.qihoo.gamecenter.sdk.support.prefs;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.PrefUtil;

/**
 * The support screens' settings that the game settings save.
 */
public class SupportPrefs {
    public static String getBbsUrl(Context context) {
        // The key is "bbs_url" and the default is "".
        return PrefUtil.getString(context, "bbs_url", "");
    }
}
