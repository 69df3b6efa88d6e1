package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.app.Activity;
import android.content.Context;

import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Detects which package names from the server are installed and reports the result as a stat
 * event.
 */
public class PackageDetector
{
  /**
   * Does nothing when the network is unavailable at call time. Otherwise the request and the
   * package checks run on a new thread.
   */
  public static void fetchGameSettings(final Activity activity)
  {
    LogUtil.debug("DetectPackageUtil", "fetchGameSetting entry!");
    if (RequestUtils.isNetworkAvailable(activity.getApplicationContext()))
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          Context appContext = activity.getApplicationContext();
          List urlParams = new ArrayList();
          String appId = DensityUtil.getAppId(appContext);
          String nonce = RequestUtils.getNonce();
          urlParams.add(new RequestUtils.Param("appid", appId));
          urlParams.add(new RequestUtils.Param("nonce", nonce));
          List bodyParams = new ArrayList();
          String sdkver = RequestUtils.getSdkVersion();
          bodyParams.add(new RequestUtils.Param("sdkver", sdkver));
          String desKey = RequestUtils.getDesKey();
          String url = RequestUtils.buildUrl("http://api.example/11/complex/packages?", urlParams, bodyParams, bodyParams, desKey);
          LogUtil.debug("DetectPackageUtil", "appid", appId);
          LogUtil.debug("DetectPackageUtil", "nonce", nonce);
          LogUtil.debug("DetectPackageUtil", "sdkver", sdkver);
          LogUtil.debug("DetectPackageUtil", "url", url);
          String serverRes = NetClient.get(appContext, url);
          LogUtil.debug("DetectPackageUtil", "serverRes: ", serverRes);
          ApiResponse response = RequestUtils.parseResponse("DetectPackageUtil", appContext, serverRes, desKey, url);
          if ((response != null) && (response.json != null))
          {
            try
            {
              LogUtil.debug("DetectPackageUtil", "server res json: ", response.json);
              // A missing errno reads as -1, so only an explicit 0 counts as success.
              if (response.json.optInt("errno", -1) == 0)
              {
                JSONArray data = response.json.getJSONArray("data");
                // A missing or empty data array sends no stat event.
                if ((data != null) && (data.length() > 0))
                {
                  String[] packageNames = new String[data.length()];
                  for (int i = 0; i < data.length(); i++)
                    packageNames[i] = data.getString(i);
                  // The package checks run on the worker thread, and only the event report is
                  // posted to the UI thread.
                  final HashMap resultMap = PackageDetector.checkPackagesExist(appContext, packageNames);
                  activity.runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      StatReporter.onEvent(activity, "360sdk_detect_app", resultMap);
                    }
                  });
                }
              }
            }
            catch (Throwable e)
            {
              e.printStackTrace();
              LogUtil.error("DetectPackageUtil", "parse server ret error: ", e);
            }
          }
        }
      }).start();
    }
  }

  /**
   * Maps each package name to "Exist" or "NoExist". A duplicate name ends up as a single key.
   * Returns null, not an empty map, when the context or the array is null.
   */
  public static HashMap checkPackagesExist(Context context, String[] packageNames)
  {
    if ((context == null) || (packageNames == null))
      return null;
    HashMap resultMap = new HashMap();
    for (String packageName : packageNames)
    {
      if (isPackageInstalled(context, packageName))
        resultMap.put(packageName, "Exist");
      else
        resultMap.put(packageName, "NoExist");
    }
    return resultMap;
  }

  private static boolean isPackageInstalled(Context context, String packageName)
  {
    return DensityUtil.isPackageInstalled(context, packageName);
  }
}
