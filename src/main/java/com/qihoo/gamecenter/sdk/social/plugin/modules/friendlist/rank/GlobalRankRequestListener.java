/*
 * Adapts GlobalRankTask to HttpRequester: only when the network check passes does call run on the
 * requester's calling thread, returning whatever buildGlobalRequest gives.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.social.plugin.setting.HttpRequester;

/**
 * The global page's request, run by HttpRequester.
 */
class GlobalRankRequestListener implements HttpRequester.RequestCallback<ApiResponse> {
    private final GlobalRankTask task;

    GlobalRankRequestListener(GlobalRankTask task) {
        this.task = task;
    }

    @Override
    public ApiResponse call() {
        return task.buildGlobalRequest();
    }
}
