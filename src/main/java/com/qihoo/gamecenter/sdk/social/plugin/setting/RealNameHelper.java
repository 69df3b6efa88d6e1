package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.task.TaskCallback;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.common.util.Logger;
import com.qihoo.gamecenter.sdk.common.util.RealNamePrefs;
import com.qihoo.gamecenter.sdk.login.plugin.register.realname.RealNameQuery;
import com.qihoo.gamecenter.sdk.login.plugin.util.PluginState;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealNameHelper
{
  // Pay SMZ code: 0 no check, 1 check on first login, 2 check on every login, 3 check on every login without skipping
  private static boolean needRealNameCheck(Context context, String userId)
  {
    if ((context == null) || (!isUserInfoComplete()))
      return false;
    int code = ApkPluggingManager.getInstance().getPaySMZcode();
    switch (code)
    {
    default:
      return false;
    case 0:
      return false;
    case 1:
      if (!RealNamePrefs.isChecked(context, userId))
        return true;
      return false;
    case 2:
    case 3:
    }
    return true;
  }

  /**
   * True only when the code calls for a check and the stored preferences also say a check is
   * needed.
   */
  public static boolean isRealNameNeeded(Context context, String userId)
  {
    return (needRealNameCheck(context, userId)) && (RealNamePrefs.needsCheck(context, userId));
  }

  /**
   * Returns true only if the verify screen was started. Code 1 with the user already checked, code
   * 0 and unknown codes all return false. Unlike needRealNameCheck, this does not require complete
   * session info.
   */
  public static boolean checkRealNameOnLogin(Activity activity, IDispatcherCallback callback)
  {
    boolean started = false;
    int code = ApkPluggingManager.getInstance().getPaySMZcode();
    if (code != 0)
    {
      if ((code == 1) && (!RealNamePrefs.isChecked(activity, UserSession.getUserId())))
      {
        startRealNameVerify(UserSession.getUserId(), activity, code, callback);
        started = true;
      }
      else if ((code == 2) || (code == 3))
      {
        Logger.log("RealNameRegisterUtils", "每次登录认证和不可直接跳过");
        startRealNameVerify(UserSession.getUserId(), activity, code, callback);
        started = true;
      }
    }
    return started;
  }

  protected static void startRealNameVerify(final String userId, final Activity activity, int code, final IDispatcherCallback callback)
  {
    PluginState.reportState(activity, 3, "" + code);
    Matrix.invokeActivity(activity, buildVerifyIntent(activity, userId, code), new IDispatcherCallback()
    {
      @Override
      public void onFinished(String result)
      {
        // The user is marked as checked whatever result string the screen returns, so with code 1
        // the screen is not shown again.
        RealNamePrefs.setChecked(activity, true, userId);
        PluginState.setState(activity, 1);
        if (callback != null)
          callback.onFinished(result);
      }
    });
  }

  private static Intent buildVerifyIntent(Context context, String userId, int code)
  {
    Bundle bundle = new Bundle();
    // Landscape is Configuration.ORIENTATION_LANDSCAPE, which equals 2.
    bundle.putBoolean("screen_orientation", context.getResources().getConfiguration().orientation == 2);
    bundle.putString("qihoo_user_id", userId);
    bundle.putString("ui_background_pictrue", "");
    bundle.putInt("function_code", 260);
    bundle.putInt("smrzCode_", code);
    // Style 1 is the login variant. buildPayVerifyIntent sends 2 with the same other extras.
    bundle.putInt("smrzCode_style", 1);
    Intent intent = new Intent();
    intent.putExtra("is_in_sdk_call", true);
    intent.putExtras(bundle);
    return intent;
  }

  protected static boolean isUserInfoComplete()
  {
    String account = UserSession.getAccount();
    String accessToken = UserSession.getAccessToken();
    String userId = UserSession.getUserId();
    return (!TextUtils.isEmpty(account)) && (!TextUtils.isEmpty(accessToken)) && (!TextUtils.isEmpty(userId));
  }

  public static void syncRealNameStatus(Context context)
  {
    if (context != null)
    {
      // Only the first entry of content.ret is read. Its status is saved under the current user
      // id.
      RealNameQuery query = new RealNameQuery(context, UserSession.getAccessToken(), UserSession.getUserId());
      try
      {
        query.query(new TaskCallback()
        {
          @Override
          public void onResult(String response, Context callbackContext)
          {
            if (!TextUtils.isEmpty(response))
            {
              try
              {
                JSONObject root = new JSONObject(response);
                // optInt returns 0 when error_code is absent, so a reply without that key is
                // processed as a success.
                if (root.optInt("error_code") == 0)
                {
                  // getJSONObject throws JSONException when "content" or "ret" is missing. The
                  // catch below absorbs it, and no status is saved.
                  JSONObject content = root.getJSONObject("content");
                  if (content != null)
                  {
                    JSONArray ret = content.getJSONArray("ret");
                    if ((ret != null) && (ret.length() > 0))
                      RealNamePrefs.saveStatus(callbackContext, ret.getJSONObject(0).optInt("status"), UserSession.getUserId());
                  }
                }
              }
              catch (JSONException e)
              {
                e.printStackTrace();
              }
            }
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Applies the same code rules as checkRealNameOnLogin but opens the pay variant. It returns true
   * only when that screen was started.
   */
  public static boolean checkRealNameOnPay(Activity activity, IDispatcherCallback callback)
  {
    boolean started = false;
    int code = ApkPluggingManager.getInstance().getPaySMZcode();
    if (code != 0)
    {
      if ((code == 1) && (!RealNamePrefs.isChecked(activity, UserSession.getUserId())))
      {
        startRealNamePay(UserSession.getUserId(), activity, code, callback);
        started = true;
      }
      else if ((code == 2) || (code == 3))
      {
        Logger.log("RealNameRegisterUtils", "每次登录认证和不可直接跳过");
        startRealNamePay(UserSession.getUserId(), activity, code, callback);
        started = true;
      }
    }
    return started;
  }

  protected static void startRealNamePay(final String userId, final Activity activity, int code, final IDispatcherCallback callback)
  {
    HashMap params = new HashMap();
    params.put("smzcode", "" + code);
    params.put("code_explain", "0不认证，1首次登录认证，2每次登录认证，3不可跳过登录认证");
    StatReporter.onEvent(activity, "360sdk_smz_payplugin_invoke", params);
    Matrix.invokeActivity(activity, buildPayVerifyIntent(activity, userId, code), new IDispatcherCallback()
    {
      @Override
      public void onFinished(String result)
      {
        // Marks the user as checked and records the close event before forwarding the result.
        RealNamePrefs.setChecked(activity, true, userId);
        StatReporter.onEvent(activity, "360sdk_smz_payplugin_close", null);
        if (callback != null)
          callback.onFinished(result);
      }
    });
  }

  private static Intent buildPayVerifyIntent(Context context, String userId, int code)
  {
    Bundle bundle = new Bundle();
    bundle.putBoolean("screen_orientation", context.getResources().getConfiguration().orientation == 2);
    bundle.putString("qihoo_user_id", userId);
    bundle.putString("ui_background_pictrue", "");
    bundle.putInt("function_code", 260);
    bundle.putInt("smrzCode_", code);
    bundle.putInt("smrzCode_style", 2);
    Intent intent = new Intent();
    intent.putExtra("is_in_sdk_call", true);
    intent.putExtras(bundle);
    return intent;
  }

  public static void closeRealName(Activity activity, final IDispatcherCallback callback)
  {
    Matrix.invokeActivity(activity, buildDefaultIntent(activity), new IDispatcherCallback()
    {
      @Override
      public void onFinished(String result)
      {
        if (callback != null)
          callback.onFinished(result);
      }
    });
  }

  /**
   * Carries no smrzCode_ or smrzCode_style extras, only the orientation, user id and function
   * code.
   */
  private static Intent buildDefaultIntent(Context context)
  {
    Bundle bundle = new Bundle();
    bundle.putBoolean("screen_orientation", context.getResources().getConfiguration().orientation == 2);
    bundle.putString("qihoo_user_id", UserSession.getUserId());
    bundle.putString("ui_background_pictrue", "");
    bundle.putInt("function_code", 260);
    Intent intent = new Intent();
    intent.putExtra("is_in_sdk_call", true);
    intent.putExtras(bundle);
    return intent;
  }
}
