package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.content.Context;

/**
 * Runs a blocking request when there is a network; without one the answer is null.
 */
public class HttpRequester {
    public interface RequestCallback<T> {
        T call();
    }

    public static <T> T request(Context context, RequestCallback<T> callback) {
        // Callers cannot tell this null apart from a null returned by the callback itself.
        if (!RequestUtils.isNetworkAvailable(context)) {
            AppLogger.debug("HttpRequester", "no network, request skipped");
            return null;
        }
        // Runs on the caller's thread, so the caller blocks for the whole request.
        return callback.call();
    }
}
