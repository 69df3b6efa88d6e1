package com.qihoo.gamecenter.sdk.support.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.SdkState;

/**
 * Opens the live app, from the SDK's current context: a room, or its home.
 */
public class WuKongLauncher {
    public static void openRoom(String roomId) {
        open("wukong://room/" + Uri.encode(roomId));
    }

    public static void openHome() {
        open("wukong://home");
    }

    private static void open(String uri) {
        Context context = SdkState.currentContext;
        try {
            // NEW_TASK lets the start work from a non-activity context; any failure to start is
            // only logged, never thrown.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            LogUtil.logError("WuKongLauncher", "cannot open " + uri, e);
        }
    }
}
