/*
 * Fills the package fields from an update check's JSON answer, then builds the download notice
 * text from them.
 */
package com.qihoo.update;

import org.json.JSONObject;

/**
 * The package fields of an update check's answer.
 */
public class BaseUpdateInfo {
    public String packageName;
    public String versionName;
    public int versionCode;
    public long fileSize;
    public String fileMd5;
    public String appName;
    public String downloadUrl;
    public String iconUrl;
    public String channelId;
    public long publishTime;

    /**
     * Every field is read with an opt getter, so a missing key leaves an empty string or zero
     * instead of throwing. The method always returns true.
     */
    public boolean parseJson(JSONObject jsonObject) {
        packageName = jsonObject.optString("package_name");
        versionName = jsonObject.optString("version_name");
        versionCode = jsonObject.optInt("version_code");
        fileSize = jsonObject.optLong("size");
        fileMd5 = jsonObject.optString("md5");
        appName = jsonObject.optString("name");
        downloadUrl = jsonObject.optString("cdn_url");
        iconUrl = jsonObject.optString("icon_url");
        channelId = jsonObject.optString("channel_id");
        publishTime = jsonObject.optLong("publish_time");
        return true;
    }

    /** What the download's notification says. */
    public String getToastMessage() {
        // Call this after parseJson; before that, the unset name and version print as null.
        return appName + " " + versionName + " 正在下载";
    }
}
