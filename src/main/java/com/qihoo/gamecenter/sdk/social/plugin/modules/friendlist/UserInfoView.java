/*
 * A LinearLayout holding one text line with a player's name and id. The text is cached by qid in a
 * RankListener so that a board's two lists show the same panel text.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

/**
 * The panel under a tapped row: the player's name and id.
 */
public class UserInfoView extends LinearLayout {
    private final TextView info;

    public UserInfoView(Context context) {
        super(context);
        info = new TextView(context);
        addView(info);
    }

    public void show(Intent intent, String qid, String nick, RankListenerHolder.RankListener listener) {
        // A cached text is used as it is, without rebuilding it from nick; with no listener the
        // text is built on every call.
        String text = listener == null ? null : listener.get(qid);
        if (text == null) {
            // For nick "Ann" and qid "42" this gives "Ann  ID:42", with two spaces before ID.
            text = nick + "  ID:" + qid;
            if (listener != null) {
                listener.put(qid, text);
            }
        }
        info.setTextOptimized(text);
    }

    public void reset() {
        info.setTextOptimized("");
    }
}
