/*
 * Opens forum pages in two ways. startBbs and startBbsWithCallback launch the SDK container
 * activity with a forum function code. openBbsAfterLogin instead fetches user info, wraps the
 * forum address in a signed login URL and hands it to openUrl. openBbsAfterLogin first shows a
 * progress dialog that openForumUrl later dismisses, on success or after a toast and a two-second
 * delay on failure. Failures in the user info or forum lookup fall back to a fixed forum URL keyed
 * by the app key. openUrl prefers a deep link when supported, otherwise a browser chosen from a
 * preference list.
 */
package com.qihoo.gamecenter.sdk.support.bbs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.http.HttpRequest;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.common.task.GetUserInfoTask;
import com.qihoo.gamecenter.sdk.common.task.TaskCallback;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.JsonUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.support.bbs.forum.ForumListTask;
import com.qihoo.gamecenter.sdk.support.component.ProgressDialogHelper;
import com.qihoo.gamecenter.sdk.support.gameunionplugin.GameUnionPluginHelper;
import com.qihoo.gamecenter.sdk.support.prefs.SupportPrefs;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外提供打开BBS、查看论坛的功能代码的调用工具
 */
public class BbsHelper {
  /**
   * 打开论坛的公共调用接口
   * @param context 打开论坛的上下文环境
   * @param intent 打开论坛过程中调用的标识位
   * @param bbsUrl 当前需要在WEBVIEW中打开的URL地址
   * @param page_from 打开论坛的模块
   */
  public static void startBbs(Context context, Intent intent, String bbsUrl, String page_from) {
    // Delegates with a null callback, so neither a callback id nor the must-execute flag is added.
    startBbsWithCallback(context,intent,bbsUrl,page_from,null);
  }

  /**
   * 打开论坛的公共调用接口
   * @param context 打开论坛的上下文环境
   * @param intent 打开论坛过程中调用的标识位
   * @param bbsUrl 当前需要在WEBVIEW中打开的URL地址
   * @param page_from 打开论坛的模块
   * @param callback 回调函数的结果
   */
  public static void startBbsWithCallback(Context context, Intent intent, String bbsUrl, String page_from, IDispatcherCallback callback) {
    Bundle bundle = new Bundle();
    // The fixed function code 2049 goes to the container activity with the optional extras. An
    // empty bbsUrl or page_from is simply omitted.
    bundle.putInt("function_code" , 2049);
    if (!TextUtils.isEmpty(bbsUrl)) {
      bundle.putString("page_url", bbsUrl);
    }
    if (!TextUtils.isEmpty(page_from)) {
		  bundle.putString("page_from", page_from);
    }
  // The caller's intent is cloned, so its extras such as screen_orientation carry over while the
  // class name, flags and extras added here stay off the caller's own intent.
  Intent data = (Intent)intent.clone();
    data.putExtras(bundle);
    data.setClassName(context , "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
    // NEW_TASK is needed when the context is not an activity, such as an application context.
    data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    data.putExtra("is_in_sdk_call", true);
    if(callback!=null){
      // Only the registered callback's id travels in the intent, and must_execute_callback is set
      // only in this case.
      data.putExtra("callback_id", CallbackRegistry.register(callback));
      data.putExtra("must_execute_callback",true);
    }
    context.startActivity(data);

    LogUtil.debug("BBSHelper", "startWapBBS IS_LANDSCAPE=", data.getBooleanExtra("screen_orientation", true));
  }

  /**
   * open bbs after login
   */
  public static void openBbsAfterLogin(final Context context,final Runnable afterLoginAction) {

    // afterLoginAction is attached to the dialog's dismiss callback rather than run directly.
    // openForumUrl dismisses the dialog on both success and failure.
    ProgressDialogHelper.INSTANCE.show(context, "正在打开论坛...", true).setDismissCallback(new ProgressDialogHelper.ResultCallback() {
      @Override
      public void onResult(boolean status) {
        if (afterLoginAction != null) {
          afterLoginAction.run();
        }
      }
    });

    GetUserInfoTask loadPlugin = new GetUserInfoTask(context);
    loadPlugin.execute(new TaskCallback() {
      @Override
      public void onResult(String response, Context context) {
        LogUtil.debug("BBSHelper","Quit to BBS, GetUserInfo=>", response);
        try {
          // The response nests JSON inside strings: error_code must be 0 at the top, then errno 0
          // inside the parsed content, then rd is read from the parsed data. Any other value or a
          // parse error falls through to the fallback URL below.
          JSONObject res = new JSONObject(response);
          if (res.optInt("error_code",-1)==0) {
            JSONObject content = new JSONObject(res.optString("content"));
            if (content.optInt("errno",-1)==0){
              JSONObject data = new JSONObject( content.optString("data"));
              String rd = data.optString("rd");
              // The return skips the fallback URL once the forum path has been taken.
              openForum(context, rd, afterLoginAction);
              return;
            }
          }
        } catch (JSONException e) {
          LogUtil.error("BBSHelper", e.toString());
        }
        String sourceUrl = String.format("https://mobile.games.example/internal/mobile_go?type=forum&app_key=%1$s", DensityUtil.getAppKey(context));
        openForumUrl(context, sourceUrl, "暂不可用，请稍后再试~");
      }
    });
  }

  private static void openForum(Context context, String rd,Runnable afterLoginAction) {
    // A forum URL stored in preferences is used directly. Otherwise ForumListTask asks the server
    // for forum_url.
    if (!TextUtils.isEmpty(SupportPrefs.getBbsUrl(context))) {
      String url = buildLoginUrl(context, SupportPrefs.getBbsUrl(context), rd);
      openForumUrl(context, url, "暂不可用，请稍后再试~");
    } else {
      ForumListTask forumTask = new ForumListTask(context, null);
      forumTask.execute(new TaskCallback() {
        @Override
        public void onResult(String response, Context context) {
          LogUtil.debug("BBSHelper", "Quit to BBS, QueryForumTask=>", response);
          // Each level of JsonUtil.parse is null-checked. A content object without forum_url still
          // builds a login URL, with an empty destUrl from optString.
          JSONObject res = JsonUtil.parse(response);
          if (res != null) {
            JSONObject content = JsonUtil.parse(res.optString("content"));
            if (content != null) {
              String url = buildLoginUrl(context, content.optString("forum_url"), rd);
              openForumUrl(context, url, "暂不可用，请稍后再试~");
              return;
            }
          }

          String sourceUrl = String.format("https://mobile.games.example/internal/mobile_go?type=forum&app_key=%1$s", DensityUtil.getAppKey(context));
          openForumUrl(context, sourceUrl, "暂不可用，请稍后再试~");
        }
      });
    }
  }

  private static void openForumUrl(Context context,String url,String errorMessage) {
    // These browser packages are tried in this order before falling back to the first installed
    // handler.
    boolean isSuccess = openUrl(context,url,"com.qihoo.browser","com.UCMobile","com.android.chrome","com.android.browser");
    if (isSuccess) {
      ProgressDialogHelper.INSTANCE.dismiss(true);
    } else {
      ToastUtil.show(context, errorMessage);
      // On failure the toast is shown first, and the dialog is dismissed 2000 ms later on the main
      // looper. This lets it be posted from a task callback.
      new Handler(context.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          ProgressDialogHelper.INSTANCE.dismiss(true);
        }
      }, 2000);
    }
  }

  /**
   * Returns true once an activity has been started. A rejected URL, or a device with no handler
   * for it, returns false.
   */
  public static boolean openUrl(Context context , String url , String... defaultOpen) {
    LogUtil.debug("BBSHelper", "[openUrl] url=", url);
    boolean isSuccess = false;
    // Deeplink-capable URLs report a stat event and are opened as a deep link.
    if (GameUnionPluginHelper.isSupportedUrl(context, url)) {
      //如果支持deeplink跳转的url，则使用SDK deeplink页面跳转
      HashMap<String, String> statParams = new HashMap<String, String>();
      statParams.put("url", url);
      statParams.put("from", "quit_view");
      StatReporter.onEvent(context, "360sdk_support_gameunion_plugin_call", statParams);
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      isSuccess = true;
    } else {
      //如果不支持，则使用浏览器打开
      if (context == null || TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
        LogUtil.debug("BBSHelper", "OpenURL=>", url);
      } else {
        String targetUrl = new String(url);
        //check param 'bbsfrom='
        targetUrl = (targetUrl.indexOf("?") == -1 ? targetUrl + "?bbsfrom=tuichu" : (targetUrl.indexOf("?") == targetUrl.length() - 1 ? targetUrl + "bbsfrom=tuichu" : targetUrl + "&bbsfrom=tuichu"));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(targetUrl));
        PackageManager packageManager = context.getPackageManager();
        // Collects the package name of each activity that can view the URL, so the preferred
        // packages can be matched against them.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        List<String> packageNameList = new ArrayList<String>();
        if (activities != null && !activities.isEmpty()) {
          for (ResolveInfo resolveInfo : activities) {
            packageNameList.add(resolveInfo.activityInfo.packageName);
          }
          if (defaultOpen != null) {
            // defaultOpen is walked in order, so the first listed package that is installed wins
            // and the method returns at once.
            for (String pageName : defaultOpen) {
              if (packageNameList.contains(pageName)) {
                intent.setPackage(pageName);
                context.startActivity(intent);
                return true;
              }
            }
          }
          // 打开第一个能够处理的 Activity
          intent.setPackage(packageNameList.get(0));
          context.startActivity(intent);
          isSuccess = true;
        } else {
          // With no handler this toast is shown, and since false is returned, openForumUrl also
          // shows its own error toast.
          ToastUtil.show(context, "找不到浏览器，无法打开论坛~~");
        }

      }
    }
    return isSuccess;
  }

  public static String buildLoginUrl(Context context,String destUrl,String rd) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("destUrl", destUrl);
    params.put("rd", rd);
    params.put("method", "CommonAccount.loginToBrowser");

    // destUrl, rd and the method name are passed to HttpRequest.buildUrl together with the app's
    // sign key. rd comes from the user info response in openBbsAfterLogin.
    return HttpRequest.buildUrl(params, DensityUtil.getSignKey(context), null, true);
  }
}
