/*
 * Runs the invite request off the main thread with AsyncTask. doInBackground builds the request
 * URL from the app id, a nonce, the access token, the target qid and the SDK version, fetches it
 * with NetClient and reads the reply through RequestUtils.parseResponse. onPostExecute then hands
 * the reply text, or null, to the callback on the main thread.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.invitefriend;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppInfoUtils;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils.Param;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites the player "qid" (function 517): the server's {errno, data:{status, msg}} is the answer,
 * null when the request fails.
 */
public class InviteFriendTask implements PluginLayers.TaskHandler {

    @Override
    public void handle(final Context context, final Intent intent, final IDispatcherCallback callback) {
        // handle returns before the request runs; the result reaches the callback later, from
        // onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<Param> query = new ArrayList<Param>();
                query.add(new Param("appid", AppInfoUtils.getAppId(context, intent)));
                query.add(new Param("nonce", RequestUtils.getNonce()));
                List<Param> header = new ArrayList<Param>();
                // The token and the target qid are read when the request runs, from UserSession
                // and from the intent; a missing "qid" extra gives null.
                header.add(new Param("access_token", UserSession.getAccessToken()));
                header.add(new Param("qid", intent.getStringExtra("qid")));
                header.add(new Param("sdkver", RequestUtils.getSdkVersion()));
                // The same key builds the URL and reads the reply, so both calls must get this one
                // value.
                String key = RequestUtils.getDesKey();
                String url = RequestUtils.buildUrl("https://api.example/10/friend/invite?", query, header, header, key);
                ApiResponse response = RequestUtils.parseResponse("InviteFriendTask", context, NetClient.get(context, url, key), key, url);
                // getText gives the JSON as it stands, or else the text; a null response reaches
                // the callback as null.
                return response == null ? null : response.getText();
            }

            @Override
            protected void onPostExecute(String result) {
                callback.onFinished(result);
            }
        }.execute();
    }
}
