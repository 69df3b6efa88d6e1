/*
 * Adapts FriendRankTask to HttpRequester: only when the network check passes does call run on the
 * requester's calling thread, returning whatever buildFriendRequest gives.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.social.plugin.setting.HttpRequester;

/**
 * The friend page's request, run by HttpRequester.
 */
class FriendRankRequestListener implements HttpRequester.RequestCallback<ApiResponse> {
    private final FriendRankTask task;

    FriendRankRequestListener(FriendRankTask task) {
        this.task = task;
    }

    @Override
    public ApiResponse call() {
        return task.buildFriendRequest();
    }
}
