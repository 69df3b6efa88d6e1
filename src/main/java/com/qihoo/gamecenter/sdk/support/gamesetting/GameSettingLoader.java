/*
 * Fetches the game's server-side settings on a background thread and spreads them across
 * preference stores and static switches read by login, suspend window, hook and update code. The
 * request carries appid and nonce parameters plus an sdkver header, and is built by RequestUtils
 * with the key from getDesKey. The same key is passed when parsing the reply. Settings are stored
 * only when errno is 0. A parse error is caught and logged, keeping writes already made and
 * skipping the rest. Nothing is scheduled when the network is unavailable, and no result reaches
 * the caller.
 */
package com.qihoo.gamecenter.sdk.support.gamesetting;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.LoginSwitchPrefs;
import com.qihoo.gamecenter.sdk.common.util.PrefUtil;
import com.qihoo.gamecenter.sdk.hook.HookConfig;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginPrefs;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.support.update.GameUpdater;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;
import com.qihoo.gamecenter.sdk.suspend.settings.SuspendPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取游戏设置相关数据信息的工具类，主要用于从服务器获取开关信息、
 * 配置信息等
 */
public class GameSettingLoader {

    /**
     * 启动线程从服务器获取游戏的配置信息，缓存到手机中
     */
    public static void fetchGameSetting(final Activity activity) {
        LogUtil.debug("GameSetting", "fetchGameSetting entry!");
        // The network check runs on the calling thread. Offline calls return without starting the
        // thread.
        if (RequestUtils.isNetworkAvailable(activity.getApplicationContext())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The application context is used for the request and most writes. The
                    // activity itself is still used for the qtWhiteList write and the update
                    // check.
                    final Context ctx = activity.getApplicationContext();
                    //获取key-value对
                    List<RequestUtils.Param> keyValues = new ArrayList<RequestUtils.Param>();
                    String appId = DensityUtil.getAppKey(ctx);
                    // A fresh nonce is made for each request. requestKey is reused below when
                    // parsing the reply.
                    String nonce = RequestUtils.getNonce();
                    keyValues.add(new RequestUtils.Param("appid", appId));
                    keyValues.add(new RequestUtils.Param("nonce", nonce));
                    List<RequestUtils.Param> headerValues = new ArrayList<RequestUtils.Param>();
                    String sdkVer = RequestUtils.getSdkVersion();
                    headerValues.add(new RequestUtils.Param("sdkver", sdkVer));
                    String requestKey = RequestUtils.getDesKey();
                    //获取需要请求的URL
                    String url = RequestUtils.buildUrl("https://api.games.example/10/popup/gamesetting?",
                            keyValues, headerValues, headerValues,
                            requestKey);
                    LogUtil.debug("GameSetting", "appid", appId);
                    LogUtil.debug("GameSetting", "nonce", nonce);
                    LogUtil.debug("GameSetting", "sdkver", sdkVer);
                    LogUtil.debug("GameSetting", "url", url);
                    // A blocking GET, run on this worker thread because Android forbids network
                    // calls on the main thread.
                    String serverRes = NetClient.get(ctx, url);
                    LogUtil.debug("GameSetting", "serverRes: ", serverRes);
                    // A null result or null json means the reply could not be used, and the thread
                    // ends without writing anything.
                    ApiResponse apiResponse = RequestUtils.parseResponse("GameSetting", ctx, serverRes, requestKey, url);
                    if (apiResponse != null && apiResponse.json != null) {
                        try {
                            LogUtil.debug("GameSetting", "server res json: ", apiResponse.json);
                            int errno = apiResponse.json.optInt("errno", -1);
                            if (errno == 0) {
                                // getJSONObject throws if data or setting is absent, and the
                                // Throwable catch below turns that into a log entry.
                                JSONObject settings = apiResponse.json.getJSONObject("data")
                                        .getJSONObject("setting");
                                    // The concatenation turns a missing array into the text "null"
                                    // instead of a null reference, so the stored string is never
                                    // null.
                                    String qtWhiteList = "" + settings.optJSONArray("qtWhiteList");
                                LogUtil.debug("GameSetting", "cookie域名云控白名单 :", qtWhiteList);

                                PrefUtil.putString(activity, "qtWhiteList", qtWhiteList);

                                //查看打开哪些登录方式开关
                                int phoneReg = settings.optInt("phone_reg", 1);
                                int simReg = settings.optInt("sim_reg", 1);
                                int nosimReg = settings.optInt("nosim_reg", 1);

                                // optInt without a default yields 0 for an absent key, so a
                                // missing wechat or plugin switch is stored as 0.
                                LoginSwitchPrefs.setWechatLogin(ctx, settings.optInt("wechat_reg"));
                                LogUtil.debug("GameSetting", "wechalogin=", LoginSwitchPrefs.getWechatLogin(ctx, 0));

                                LoginSwitchPrefs.setPluginOneKeyLogin(ctx, settings.optInt("plugin_phone_reg"));
                                LogUtil.debug("GameSetting", "pluginOnekeyLogin=", LoginSwitchPrefs.getPluginOneKeyLogin(ctx, 0));
                                LoginSwitchPrefs.setPluginSmsLogin(ctx, settings.optInt("plugin_sms_reg"));
                                LogUtil.debug("GameSetting", "pluginDownLogin=", LoginSwitchPrefs.getPluginSmsLogin(ctx, 0));
                                LoginSwitchPrefs.setPluginRandomReg(ctx, settings.optInt("plugin_random_reg"));
                                LogUtil.debug("GameSetting", "pluginRegWithRandom=", LoginSwitchPrefs.getPluginRandomReg(ctx, 0));

                                // 其它配置项
                                String qikuUrl = settings.optString("qikuUrl", "");
                                //是否打开悬浮窗
                                int floatFlag = settings.optInt("float", 0);


                                //Hook配置
                                HookConfig.hookPayActivity = (settings.optInt("pay_activity", 0) == 1);
                                HookConfig.hookWebView = (settings.optInt("pay_webview", 0) == 1);
                                com.qihoo.gamecenter.sdk.hook.LogUtil.log("jw", "switch1:" + settings.optInt("pay_activity") + ",switch2:" + settings.optInt("pay_webview"));
                                com.qihoo.gamecenter.sdk.hook.LogUtil.log("jw", "hook pay on:" + HookConfig.hookPayActivity + ", hook webview on:" + HookConfig.hookWebView);
                                HookConfig.apply();

                                LogUtil.debug("GameSetting", "float=", floatFlag);
                                SuspendPrefs.setFloatFlash(ctx, floatFlag);

                                String greeting = settings.optString("greeting", "");
                                LogUtil.debug("GameSetting", "greeting=", greeting);
                                LoginPrefs.setGreeting(ctx, greeting);

                                LoginPrefs.setQikuUrl(ctx, qikuUrl);

                                //手机帐号登陆开关
                                LoginPrefs.setPhoneRegEnabled(ctx, 1 == phoneReg);

                                //sim登陆开关
                                LoginPrefs.setSimRegClosed(ctx, simReg == 0);

                                //取消用随机卡登陆。
                                LoginPrefs.setNoSimRegClosed(ctx, nosimReg == 0);


                                //保存PHONE_NUMBER
                                LoginPrefs.setSmsNumber(ctx, settings.has("smsNumber") ? settings.optString("smsNumber") : "106900000000000");
                                LogUtil.debug("PHONE_NUMBER", "number=", LoginPrefs.getSmsNumber(ctx, "0"));

                                //游戏更新配置设置
                                int gameUpdate = settings.optInt("game_update", 0);
                                LogUtil.debug("GameSetting", "----------------------game_update=" + gameUpdate);
                                if (gameUpdate != 0) {
                                    LogUtil.debug("GameSetting", "before update:game_update=" + gameUpdate);
                                    GameUpdater.getInstance().checkUpdate(activity, 2 == gameUpdate);
                                }
                                // upGrade is read with getJSONObject, so a missing object throws
                                // here and every write after this line is skipped.
                                PrefUtil.putInt(ctx, "ispluginupdate", settings.getJSONObject("upGrade").optInt("wukong", 0));

                                // These Wukong entries default to an empty string or 0 when
                                // absent.
                                SuspendPrefs.setWukongMenuOpenUrl(ctx, settings.optString("5kongtv_url", ""));
                                SuspendPrefs.setWukongMenuOpen(ctx, settings.optInt("5kongtv", 0));
                                SuspendPrefs.setWukongRemindOpen(ctx, settings.optInt("5kongtv_reddot", 0));
                                SuspendPrefs.setWukongPersonalOpen(ctx, settings.optInt("5kongtv_profile", 0));
                                //设置可切换BBS/kefu地址
                                String kefuUrl = settings.optString("kefuUrl");
                                String bbsUrl = settings.optString("bbsUrl");
                                // bbsUrl and kefuUrl overwrite their stored values only when
                                // non-empty, so an absent or empty field keeps the previous URL.
                                if (!TextUtils.isEmpty(bbsUrl)) {
                                    PrefUtil.putString(ctx, "bbs_url", bbsUrl);
                                    LogUtil.debug("GameSetting", "saved bbsUrl [" + bbsUrl + "] into preference.");
                                }
                                if (!TextUtils.isEmpty(kefuUrl)) {
                                    PrefUtil.putString(ctx, "kefu_url", kefuUrl);
                                    LogUtil.debug("GameSetting", "saved kefuUrl [" + kefuUrl + "] into preference.");
                                }
                                // The deeplink list is replaced only when the key exists.
                                // getJSONArray throws if the value is not an array.
                                if (settings.has("deeplink")) {
                                    JSONArray deeplinkArray = settings.getJSONArray("deeplink");
                                    PrefUtil.putString(ctx, "deeplink_white_list", deeplinkArray == null ? "" : deeplinkArray.toString());
                                    LogUtil.debug("GameSetting", "saved deeplinkArray [" + (deeplinkArray == null ? "" : deeplinkArray.toString()) + "] into preference.");
                                }
                            }
                        } catch (Throwable e) {
                            // Catching Throwable also covers runtime errors from the preference,
                            // hook and update calls made inside the try.
                            e.printStackTrace();
                            LogUtil.logException("GameSetting", "parse server ret error: ", e);
                        }
                    }
                }
            }).start();
        }
    }
}
