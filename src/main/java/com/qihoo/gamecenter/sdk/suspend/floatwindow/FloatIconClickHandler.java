/*
 * Handles the floating icon's callbacks. onEvent sends show statistics for the menu items when the
 * menu opens or pages. onMenuClick reports the tapped item and routes it to an opener chosen by
 * its id. The clicked item is kept in menuItem, which launchWithParams and openWukong read later,
 * including from login callbacks that fire afterwards. Wallet and activity entries first run a
 * login screen through Matrix when the session lacks a user id, token or guid. Other entries start
 * an activity named by the item, passing it a JSON of the orientation and the item's params.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.stat.StatEvents;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.suspend.data.FloatDataManager;
import com.qihoo.gamecenter.sdk.suspend.user.UserInfoProvider;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconCallback;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.icon.FloatIconInfo;
import com.qihoo.gamecenter.sdk.suspend.model.entity.CurrgameConfigEntity;
import com.qihoo.gamecenter.sdk.suspend.settings.SuspendPrefs;
import com.qihoo.gamecenter.sdk.suspend.util.ErrorLogger;
import com.qihoo.gamecenter.sdk.suspend.util.FloatStat;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinManager;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;
import com.qihoo.gamecenter.sdk.support.utils.WuKongLauncher;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatIconClickHandler implements FloatingIconCallback {
    private final Context context;
    /**
     * Last item taken by onMenuClick. The openers read this field when they run, so a login
     * callback that finishes after another click acts on the newer item.
     */
    private CurrgameConfigEntity menuItem;

    public FloatIconClickHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onEvent(int eventType) {
        // Event 1 reports the first page of items. With more than five items only indices 0 to 3
        // count, so six items report 0 to 3, while five items report all five.
        if (1 == eventType) {
            List<CurrgameConfigEntity> list = FloatDataManager.getInstance().getMenuList();
            LogUtil.log("GameUnionFloatingIconCallbackImpl", "mList is null : ", list == null);
            if (list != null && list.size() > 0) {
                int len = list.size();
                if (len > 5) {
                    len = 4;
                }
                for (int k = 0; k < len; k++) {
                    CurrgameConfigEntity entity = list.get(k);
                    FloatStat.report("360FloatSdk_show_after_click_" + entity.getId(), entity.getPkgName(), context);
                }
            }
        } else if (4 == eventType) {
            // Event 4 covers the rest of that split. Only when there are more than five items does
            // it report indices 4 onward, so seven items report 4, 5 and 6, and five items report
            // none.
            List<CurrgameConfigEntity> list = FloatDataManager.getInstance().getMenuList();
            if (list != null && list.size() > 0) {
                int len = list.size();
                if (len > 5) {
                    for (int k = 4; k < len; k++) {
                        CurrgameConfigEntity entity = list.get(k);
                        FloatStat.report("360FloatSdk_show_after_click_" + entity.getId(), entity.getPkgName(), context);
                    }
                }
            }
        } else if (5 == eventType) {
            // Event 5 sends the base icon statistics keyed by the current icon URL, which is empty
            // when no icon info is loaded. It then sends one event per menu item plus a running
            // total.
            FloatIconInfo iconInfo = FloatDataManager.getInstance().getIconInfo();
            String iconUrl = iconInfo != null ? iconInfo.iconUrl : "";
            HashMap<String, String> map = new HashMap<>();
            map.put("iconurl", iconUrl);
            StatReporter.onEvent(context, "360sdk_support_base_floaticon_menu_show", map);
            StatReporter.onEvent(context, StatEvents.FLOAT_ICON_CLICK, map);
            HashMap<String, String> mapFloatingIcon = new HashMap<>();
            mapFloatingIcon.put("from", "base_icon");
            StatReporter.onEvent(context, "360sdk_support_floaticon_click_total", mapFloatingIcon);

            List<CurrgameConfigEntity> list = FloatDataManager.getInstance().getMenuList();
            if (list != null && list.size() > 0) {
                int len = list.size();
                LogUtil.log("GameUnionFloatingIconCallbackImpl", "mList size : " + len);
                for (int k = 0; k < len; k++) {
                    CurrgameConfigEntity entity = list.get(k);

                    String _iconUrl = "";
                    String _url = "";

                    // A null entry still counts toward the total, with empty URLs and an event
                    // name ending in an empty id.
                    if (entity != null) {
                        _iconUrl = entity.getIconUrl();
                        _url = entity.getUrl();
                    }

                    HashMap<String, String> _map = new HashMap<>();
                    _map.put("iconurl", _iconUrl);
                    _map.put("url", _url);

                    StatReporter.onEvent(context, "360sdk_support_base_floaticon_show_menu_item_" + (entity != null ? entity.getId() : ""), _map);
                    StatReporter.onEvent(context, "360sdk_support_base_floaticon_show_menu_item_total", _map);
                }
            }
        }
    }

    @Override
    public void onMenuClick(FloatingIconCallback.MenuData menuData) {

        // Nothing happens without a context or menu data. objParam must carry a
        // CurrgameConfigEntity, since every later step reads its fields.
        if (context == null || menuData == null)
            return;

        if (menuData.objParam == null || !(menuData.objParam instanceof CurrgameConfigEntity)) {
            ErrorLogger.log("GameUnionFloatingIconCallbackImpl", "menuData.objParam   is null or not the instance of CurrgameConfigEntity!!");
            return;
        }

        // Stored in the field rather than a local because launchWithParams and openWukong read the
        // item from there.
        menuItem = (CurrgameConfigEntity) menuData.objParam;

        final boolean isNetworkOk = RequestUtils.isNetworkAvailable(context);
        // The settings entry does nothing here and is not counted. Without a network, only ids
        // ending in alarm_clock go on; any other id shows a toast asking to check the network and
        // stops before any statistics are sent.
        if ("float_setting".equals(menuItem.getId())) {
            return;
        } else if (!isNetworkOk && !menuItem.getId().endsWith("alarm_clock")) {
            ToastUtil.show(context, "网络环境不通，请检查后重试", Gravity.BOTTOM);
            return;
        }

        String iconUrl = "";
        String url = "";
        if (menuItem != null) {
            iconUrl = menuItem.getIconUrl();
            url = menuItem.getUrl();
        }
        HashMap<String, String> mapMenuItem = new HashMap<>();
        mapMenuItem.put("iconurl", iconUrl);
        mapMenuItem.put("url", url);
        // The per-item event and the total are both sent before the item is opened, so a tap is
        // counted even if the opener later fails.
        StatReporter.onEvent(context, "360sdk_support_base_floaticon_click_menu_item_" + menuItem.getId(), mapMenuItem);

        HashMap<String, String> mapFloatingIcon = new HashMap<>();
        mapFloatingIcon.put("from", menuItem.getId());
        mapFloatingIcon.put("iconurl", iconUrl);
        StatReporter.onEvent(context, "360sdk_support_base_floaticon_click_menu_item_total", mapFloatingIcon);

        // Opening the personal entry clears its flag for the item's package; a failing write is
        // only printed.
        if ("float_personal".equals(menuItem.getId())) {
            try {
                SuspendPrefs.setPersonalFlag(context, menuItem.getPkgName(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Live and activity ids match regardless of case, while wallet and board match only
        // exactly. Any other id, alarm clock included, is launched from the item's own package and
        // activity names.
        if ("float_live".compareToIgnoreCase(menuItem.getId()) == 0) {
            openWukong();
        } else if ("float_wallet".equals(menuItem.getId())) {
            openWallet();
        } else if ("float_board".equals(menuItem.getId())) {
            //入口显示竞赛榜单
            CompetitionBulletinManager.getInstance().show(context, "fuchuang");
        } else if ("float_activity".compareToIgnoreCase(menuItem.getId()) == 0) {
            //活动
            openActivityEntrance();
            // The login entrance statistic is sent at once, whether or not the login screen is
            // shown.
            HashMap<String, String> _map = new HashMap<String, String>();
            _map.put("ent_source", "浮窗调用登录-活动");
            StatReporter.onEvent(context, "360sdk_login_entrance", _map);
        } else {
            launchWithParams();
        }

        // Click report for every item that reaches the routing, sent after its opener has been
        // started.
        FloatStat.report("360FloatSdk_click_" + menuItem.getId(), menuItem.getPkgName(), context);
    }

    /**
     * Opens the wallet container page directly when login data is present. Otherwise it starts the
     * login activity with function_code 257 and opens the page from the callback only if the
     * session is complete after login, so a login that ends without data opens nothing.
     */
    void openWallet() {

        if (!this.isLoginInfoReady()) {
            Intent intentLogin = new Intent();
            intentLogin.putExtra("function_code", 257);
            // screen_orientation is a boolean that is true in landscape, not the raw orientation
            // value.
            intentLogin.putExtra("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            intentLogin.putExtra("is_in_sdk_call", true);
            Matrix.invokeActivity(context, intentLogin, new IDispatcherCallback() {
                @Override
                public void onFinished(String s) {
                    // Errors raised inside the callback are printed instead of escaping into the
                    // dispatcher.
                    try {
                        if (isLoginInfoReady()) {
                            openContainerPage();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            openContainerPage();
        }
    }

    /**
     * Same login gate as openWallet, but it ends in launchWithParams for the clicked item.
     */
    void openActivityEntrance() {
        if (!this.isLoginInfoReady()) {
            Intent intentLogin = new Intent();
            intentLogin.putExtra("function_code", 257);
            intentLogin.putExtra("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            intentLogin.putExtra("is_in_sdk_call", true);
            Matrix.invokeActivity(context, intentLogin, new IDispatcherCallback() {
                @Override
                public void onFinished(String s) {
                    try {
                        if (isLoginInfoReady()) {
                            launchWithParams();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            launchWithParams();
        }
    }

    /**
     * Builds the JSON handed to the item's activity. screen_orientation is true in landscape, and
     * params is the item's params parsed as JSON, or an empty string when they are empty.
     */
    void launchWithParams() {
        JSONObject paramsAppJson = null;
        try {
            paramsAppJson = new JSONObject();
            paramsAppJson.put("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            // If the item's params are not valid JSON, the exception is caught after
            // screen_orientation was already added, so the activity receives an object with that
            // key alone, e.g. {"screen_orientation":false}.
            paramsAppJson.put("params", TextUtils.isEmpty(menuItem.getParams()) ? "" : new JSONObject(menuItem.getParams()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramJson = paramsAppJson.toString();
        ErrorLogger.log("GameUnionFloatingIconCallbackImpl", "JSON:[" + paramJson + "]");

        try {
            // A launch failure, such as a component that cannot be found, is printed and not shown
            // to the user.
            startTargetActivity(menuItem.getPkgName(), menuItem.getTargetPackage(), menuItem.getActivityName(), paramsAppJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动指定界面
     *
     * @param packageName
     * @param activityName
     */
    public void startTargetActivity(String packageName,
                                    String pkg, String activityName,
                                    String paramJson) {
        // All three names are required, otherwise nothing is launched. packageName only goes into
        // the "pkg_name" extra; pkg and activityName pick the component.
        if (TextUtils.isEmpty(packageName)
                || TextUtils.isEmpty(pkg)
                || TextUtils.isEmpty(activityName)) {
            return;
        }
        ErrorLogger.log("GameUnionFloatingIconCallbackImpl", "packageName:[" + packageName + "] ."
                + "activityName:[" + activityName + "] . paramJson:[" + paramJson + "]");
        Intent in = new Intent();
        // NEW_TASK is required because the context may not be an activity, and Android demands it
        // when starting an activity from a non-activity context.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.putExtra("params", paramJson);
        in.putExtra("pkg_name", packageName);
        // pkg_qt carries the current user's qt value from UserInfoProvider.
        in.putExtra("pkg_qt", UserInfoProvider.getInstance(context).getQt());
        in.setComponent(new ComponentName(
                pkg, activityName));
        context.startActivity(in);
    }

    /**
     * Login counts as ready only when user id, game token and guid are all non-empty. Any one
     * missing sends wallet and activity clicks through the login screen.
     */
    protected boolean isLoginInfoReady() {
        String userId = UserSession.getUserId();
        String gameToken = UserSession.getGameToken();
        String guid = UserSession.getGuid();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(gameToken) || TextUtils.isEmpty(guid))
            return false;
        return true;
    }

    /**
     * The item's url holds the live room id: a non-empty one opens that room, and an empty one
     * opens the live home page. Afterwards the live flag for the item's package is cleared and
     * today's reminder flag is set to true.
     */
    protected void openWukong() {
        // The do-while(false) runs once; return ends it early when there is no context.
        do {
            if (context == null) {
                return;
            }
            String roomId = menuItem.getUrl();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "GameUnionFloatingIconCallbackImpl");
            map.put("roomid", roomId);
            StatReporter.onEvent(context, "360sdk_wukong_homepage_show", map);

            ErrorLogger.log("GameUnionFloatingIconCallbackImpl", "[openWukong] roomId=" + roomId);
            if (!TextUtils.isEmpty(roomId)) {
                WuKongLauncher.openRoom(roomId);
            } else {
                WuKongLauncher.openHome();
            }
            SuspendPrefs.setLiveFlag(context, menuItem.getPkgName(), false);
            SuspendPrefs.setWukongRemindToday(context, true);
        } while (false);
    }

    /**
     * Starts ContainerActivity in the context's own package. Its params wrap function_code 1030
     * with empty url, app_name and sms, next to the orientation flag.
     */
    protected void openContainerPage() {
        if (context == null) {
            ErrorLogger.log("GameUnionFloatingIconCallbackImpl", "ivalided context. ");
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "GameUnionFloatingIconCallbackImpl");
            map.put("wallet", "wallet");
            // The wallet open is reported under the same event name as the live home page, told
            // apart by the wallet key.
            StatReporter.onEvent(context, "360sdk_wukong_homepage_show", map);

            JSONObject paramsObj = new JSONObject();
            JSONObject paramsAppJson = null;
            try {
                try {
                    paramsObj.put("function_code", 1030);
                    paramsObj.put("url", "");
                    paramsObj.put("app_name", "");
                    paramsObj.put("sms", "");
                    paramsAppJson = new JSONObject();
                    paramsAppJson.put("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                    paramsAppJson.put("params", paramsObj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                ErrorLogger.log("GameUnionFloatingIconCallbackImpl", "JSON:[" + paramsAppJson.toString() + "]");

                ErrorLogger.log("GameUnionFloatingIconCallbackImpl", " paramJson:[" + paramsAppJson.toString() + "]");
                // Any failure while starting, errors included, is printed and the click ends
                // without further action.
                Intent in = new Intent();
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("params", paramsAppJson.toString());
                in.setComponent(new ComponentName(
                        context.getPackageName(), "com.qihoo.gamecenter.sdk.activity.ContainerActivity"));
                context.startActivity(in);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
