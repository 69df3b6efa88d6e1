package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls;

import android.content.Context;

/**
 * The global tab's list with its states. Ids: the view 20000021, its list 20000016.
 */
public class OnlineGlobalLoadingView extends OnlineLoadingView {
    public OnlineGlobalLoadingView(Context context) {
        // Base 20000000 gives the view 20000021 and the list 20000016.
        super(context, 20000000);
    }
}
