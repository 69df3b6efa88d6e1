package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's request helpers: network checks, error answers and screen set-up.
 */
public class RequestUtils {

    /** {"errno":errno,"errmsg":msg} */
    public static String makeErrorJson(int errno, String msg) {
        try {
            return new JSONObject().put("errno", errno).put("errmsg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setScreenOrientation(boolean landscape, Activity activity) {
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True with a network; without one, toasts the message (and the detail, when given) and answers false. */
    public static boolean checkNetwork(Context context, String msg, String detail) {
        if (isNetworkAvailable(context)) {
            return true;
        }
        ToastUtil.show(context, detail == null ? msg : msg + "\n" + detail);
        return false;
    }
}
