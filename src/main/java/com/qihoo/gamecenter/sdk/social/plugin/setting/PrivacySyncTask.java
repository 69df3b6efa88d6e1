package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.HashUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the given privacy fields to the server and passes the decrypted reply to the owning
 * PrivacySetter.
 */
class PrivacySyncTask
  implements Runnable
{
  final PrivacySetter outer;
  final Map fields;
  final Context context;

  PrivacySyncTask(PrivacySetter privacySetter, Map fields, Context context)
  {
    this.outer = privacySetter;
    this.fields = fields;
    this.context = context;
  }

  @Override
  public void run()
  {
    AppLogger.log("Plugin.PrivacySetter", "syncToService Entry!", " fields = ", this.fields);
    String result = HttpRequester.request(this.context, new HttpRequester.RequestCallback<String>()
    {
      @Override
      public String call()
      {
        return PrivacySyncTask.this.buildSyncUrl(PrivacySyncTask.this.context, PrivacySyncTask.this.fields);
      }
    });
    // The result is handed over even when the request produced nothing, so handleSyncResult has to
    // cope with null or empty input.
    this.outer.handleSyncResult(this.context, result);
  }

  final String buildSyncUrl(Context context, Map fields)
  {
    List urlParams = new ArrayList();
    String appId = DensityUtil.getAppId(context);
    String nonce = RequestUtils.getNonce();
    String accessToken = UserSession.getAccessToken();
    urlParams.add(new RequestUtils.Param("appid", appId));
    urlParams.add(new RequestUtils.Param("nonce", nonce));
    List bodyParams = new ArrayList();
    bodyParams.add(new RequestUtils.Param("access_token", accessToken));
    String sdkVersion = RequestUtils.getSdkVersion();
    bodyParams.add(new RequestUtils.Param("sdkver", sdkVersion));
    // mid is a hash of the device id, so the raw id is not sent.
    bodyParams.add(new RequestUtils.Param("mid", HashUtil.hash(RequestUtils.getDeviceId(context))));
    // Every key and value in fields must be a String, or the casts throw. These are added after
    // the fixed parameters, so a key equal to "sdkver" or "access_token" adds a second parameter
    // with that name.
    for (String key : (Set<String>) fields.keySet())
      bodyParams.add(new RequestUtils.Param(key, (String) fields.get(key)));
    String desKey = RequestUtils.getDesKey();
    String url = RequestUtils.buildUrl("https://api.example/11/user/setprivacy?", urlParams, bodyParams, bodyParams, desKey);
    AppLogger.log("Plugin.PrivacySetter", "url = ", url.substring(0, url.indexOf('?')));
    return RequestUtils.decrypt(NetClient.get(context, url, desKey), desKey);
  }
}
