/*
 * Builds a GET URL from ACCOUNT_API with the access token and user id URL-encoded as query values.
 * It fetches the URL on a new thread and posts the body to the callback through a main-looper
 * handler. Each query call starts its own thread; nothing is cached or cancelled.
 */
package com.qihoo.gamecenter.sdk.login.plugin.register.realname;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.task.TaskCallback;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;

import java.net.URLEncoder;

/**
 * Asks the account server for the user's real-name status; the reply (null on failure) reaches
 * the callback on the main thread.
 */
public class RealNameQuery {
    private final Context context;
    private final String accessToken;
    private final String userId;

    public RealNameQuery(Context context, String accessToken, String userId) {
        this.context = context;
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public void query(final TaskCallback callback) throws Exception {
        // String.valueOf turns a null token or id into "null" before encoding. encode throws only
        // for an unknown charset name, and the checked exception is why query declares Exception.
        final String url = AccountFormLayout.ACCOUNT_API + "realname_query&access_token="
                + URLEncoder.encode(String.valueOf(accessToken), "UTF-8") + "&qid=" + URLEncoder.encode(String.valueOf(userId), "UTF-8");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = NetClient.get(context, url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback gets the raw body, or null when NetClient failed, together
                        // with the context.
                        callback.onResult(response, context);
                    }
                });
            }
        }).start();
    }
}
