package com.qihoo.gamecenter.sdk.social.plugin.rank;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppInfoUtils;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.HttpRequester;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a score and topn id for the current session's access token, then reports the server
 * reply through the dispatcher callback.
 */
public class GameScoreUploader
  implements PluginLayers.TaskHandler
{
  private Context context;

  public GameScoreUploader(Context context)
  {
    this.context = context;
  }

  @Override
  public void handle(Context context, final Intent intent, final IDispatcherCallback callback)
  {
    AppLogger.log("Plugin.UploadGameScore", "begin UploadGameScore... ");
    // The network call runs in doInBackground. onPostExecute runs on the main thread, so the
    // callback is always invoked there.
    new AsyncTask<Void, Void, String>()
    {
      @Override
      protected String doInBackground(Void... params)
      {
        return HttpRequester.request(GameScoreUploader.this.context, new HttpRequester.RequestCallback<String>()
        {
          @Override
          public String call()
          {
            // Uses the Context given to the constructor. The Context passed to handle is not used.
            return GameScoreUploader.this.doUploadRequest(GameScoreUploader.this.context, intent);
          }
        });
      }

      @Override
      protected void onPostExecute(String result)
      {
        // With no callback, the result is dropped and nothing is logged.
        if (callback != null)
        {
          // A null or empty reply is turned into an error JSON with code 400, so the callback
          // always gets a non-empty string.
          if (TextUtils.isEmpty(result))
          {
            String errorResult = RequestUtils.makeErrorJson(400, "http request exception");
            AppLogger.log("Plugin.UploadGameScore", "UploadGameScore result is " + errorResult);
            callback.onFinished(errorResult);
          }
          else
          {
            AppLogger.log("Plugin.UploadGameScore", "UploadGameScore result is " + result);
            callback.onFinished(result);
          }
        }
      }
    }
    .execute();
  }

  /**
   * The appid and nonce go in the URL parameters. Score, topnid, access token and sdkver go in the
   * body parameters, and buildUrl receives the DES key. The reply is decrypted with that same key
   * before it is returned.
   */
  private String doUploadRequest(Context context, Intent intent)
  {
    AppLogger.log("Plugin.UploadGameScore", "doRequest Entry!");
    String appId = AppInfoUtils.getAppId(this.context, intent);
    String nonce = RequestUtils.getNonce();
    String score = intent.getStringExtra("score");
    String topnId = intent.getStringExtra("topnid");
    String accessToken = UserSession.getAccessToken();
    List urlParams = new ArrayList();
    urlParams.add(new RequestUtils.Param("appid", appId));
    urlParams.add(new RequestUtils.Param("nonce", nonce));
    List bodyParams = new ArrayList();
    bodyParams.add(new RequestUtils.Param("score", score));
    bodyParams.add(new RequestUtils.Param("topnid", topnId));
    bodyParams.add(new RequestUtils.Param("access_token", accessToken));
    String sdkVersion = RequestUtils.getSdkVersion();
    bodyParams.add(new RequestUtils.Param("sdkver", sdkVersion));
    String desKey = RequestUtils.getDesKey();
    String url = RequestUtils.buildUrl("https://api.example/11/rank/up?", urlParams, bodyParams, bodyParams, desKey);
    AppLogger.log("Plugin.UploadGameScore", "appid=" + appId);
    AppLogger.log("Plugin.UploadGameScore", "nonce=" + nonce);
    AppLogger.log("Plugin.UploadGameScore", "score=" + score);
    AppLogger.log("Plugin.UploadGameScore", "sdkver = ", sdkVersion);
    // Logs only the part of the URL before the query string.
    AppLogger.log("Plugin.UploadGameScore", "url=" + url.substring(0, url.indexOf('?')));
    String result = RequestUtils.decrypt(NetClient.get(this.context, url, desKey), desKey);
    AppLogger.log("Plugin.UploadGameScore", "result=" + result);
    return result;
  }
}
