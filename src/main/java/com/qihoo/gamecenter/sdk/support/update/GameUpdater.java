/*
 * Checks on a background thread whether the game has a newer version: it fetches the update
 * endpoint with the app key and package name, then parses the JSON into an UpdateInfo. The parsed
 * answer is stored in lastInfo before any toast is shown. Any failure, whether network or parsing,
 * resets lastInfo to null. A toast is posted to the UI thread only when the answer reports a new
 * version, and force only changes its wording.
 */
package com.qihoo.gamecenter.sdk.support.update;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.update.UpdateInfo;

import org.json.JSONObject;

/**
 * Asks the server whether the game has a new version; a new one is announced (as required when
 * forced). The last answer is kept in lastInfo.
 */
public class GameUpdater {
    private static final GameUpdater instance = new GameUpdater();
    /**
     * Written from the checking thread and read from others, hence volatile; null until a check
     * succeeds and again after a failed one.
     */
    public volatile UpdateInfo lastInfo;

    public static GameUpdater getInstance() {
        return instance;
    }

    public void checkUpdate(final Activity activity, final boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateInfo info = new UpdateInfo();
                    info.parseJson(new JSONObject(NetClient.get(activity, "https://api.games.example/10/update/check?app_key="
                            + DensityUtil.getAppKey(activity) + "&package=" + activity.getPackageName())));
                    lastInfo = info;
                    if (info.hasNewVersion) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(activity, (force ? "请更新到新版本 " : "发现新版本 ") + info.versionName);
                            }
                        });
                    }
                } catch (Exception e) {
                    lastInfo = null;
                }
            }
        }).start();
    }
}
