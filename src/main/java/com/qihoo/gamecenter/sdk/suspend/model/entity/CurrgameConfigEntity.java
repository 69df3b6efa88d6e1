package com.qihoo.gamecenter.sdk.suspend.model.entity;

import org.json.JSONObject;

/**
 * An entry of the floating icon's menu, as the menu config gives it: id, the app it belongs to,
 * its icon and URL, and the activity it opens with its params.
 */
public class CurrgameConfigEntity {
    /**
     * The JSON object itself is kept, and each getter reads from it when called.
     */
    private final JSONObject config;

    public CurrgameConfigEntity(JSONObject config) {
        this.config = config;
    }

    public String getId() {
        // optString answers "" for a missing key, so a missing field gives an empty string, not
        // null.
        return config.optString("id");
    }

    public String getPkgName() {
        return config.optString("pkg_name");
    }

    public String getIconUrl() {
        return config.optString("icon_url");
    }

    public String getUrl() {
        return config.optString("url");
    }

    public String getParams() {
        return config.optString("params");
    }

    public String getTargetPackage() {
        return config.optString("target_package");
    }

    public String getActivityName() {
        return config.optString("activity_name");
    }
}
