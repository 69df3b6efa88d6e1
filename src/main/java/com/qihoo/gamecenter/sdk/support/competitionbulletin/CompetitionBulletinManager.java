/*
 * Opens the game's bulletin by asking Matrix to launch function 2104, the in-SDK web page, with a
 * fixed title and a URL built from the app key and the caller's from value. No result callback is
 * passed.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

/**
 * The competition bulletin: the game's bulletin page in the in-SDK web page (function 2104).
 */
public class CompetitionBulletinManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final CompetitionBulletinManager instance = new CompetitionBulletinManager();

    public static CompetitionBulletinManager getInstance() {
        return instance;
    }

    public void show(Context context, String from) {
        Intent page = new Intent().putExtra("function_code", 2104).putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "赛事公告")
                .putExtra("WEBVIEW_LAYER_EXTRA_URL", "https://mobile.games.example/bulletin?app_key="
                        + DensityUtil.getAppKey(context) + "&from=" + from)
                .putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false);
        Matrix.invokeActivity(context, page, null);
    }
}
