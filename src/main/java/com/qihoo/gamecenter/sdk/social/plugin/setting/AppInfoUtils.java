package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;

/**
 * The app id of a request: the caller's "app_id" extra, else the app's own.
 */
public class AppInfoUtils {
    public static String getAppId(Context context, Intent intent) {
        // A null intent, or an empty "app_id" extra, falls back to the app's own id.
        String appId = intent == null ? null : intent.getStringExtra("app_id");
        return TextUtils.isEmpty(appId) ? DensityUtil.getAppId(context) : appId;
    }
}
