/*
 * As a BaseTask, runs off the main thread one GET to the account API's userinfo method with the
 * session's access token; the raw response goes to the callback given to execute.
 */
package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

import java.net.URLEncoder;

/**
 * Asks the account server for the signed-in user's info (its "rd" opens the forum signed in).
 */
public class GetUserInfoTask extends BaseTask<String, String> {
    public GetUserInfoTask(Context context) {
        // No intent is needed, so BaseTask's intent is null.
        super(context, null);
    }

    @Override
    protected String runTask(String... params) {
        try {
            // A null token becomes the text "null" through String.valueOf before encoding.
            return NetClient.get(context, AccountFormLayout.ACCOUNT_API + "userinfo&access_token="
                    + URLEncoder.encode(String.valueOf(UserSession.getAccessToken()), "UTF-8"));
        } catch (Exception e) {
            // Any failure yields null as the callback's result.
            return null;
        }
    }
}
