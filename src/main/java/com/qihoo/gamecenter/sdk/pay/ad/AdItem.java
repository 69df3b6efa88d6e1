/*
 * Holds one ad record read from JSON and carries out its tap action. parseFromJson copies five
 * string fields. handleClick picks an action from picType, using openQqQrCode and
 * isPackageInstalled as helpers.
 */
package com.qihoo.gamecenter.sdk.pay.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.hook.LogUtil;
import com.qihoo.gamecenter.sdk.support.bbs.BbsHelper;

import org.json.JSONObject;

public class AdItem {
    public String id;
    public String picType;
    public String picUrl;
    public String qq;
    public String webUrl;

    public static AdItem parseFromJson(JSONObject json) {
        AdItem adInfo = new AdItem();
        // optString returns an empty string for a missing key rather than throwing, so only a null
        // json reaches the catch and makes the method return null.
        try {
            adInfo.id = json.optString("id");
            adInfo.picUrl = json.optString("pic_url");
            adInfo.picType = json.optString("pic_type");
            adInfo.qq = json.optString("qq");
            adInfo.webUrl = json.optString("webview");
            return adInfo;
        } catch (Exception e) {
            LogUtil.log("jw", "json err:" + Log.getStackTraceString(e));
            return null;
        }
    }

    // pic_type 1 opens the web page; 2 and 3 open QQ when it is installed, else the web page
    public void handleClick(Context context) {
        LogUtil.log("jw", "pic_type:" + this.picType + ",web:" + this.webUrl + ",qq:" + this.qq);
        // A picType of "0", an empty string, or any value other than "1", "2" or "3" makes the tap
        // do nothing.
        if (!"0".equals(this.picType)) {
            if ("1".equals(this.picType)) {
                if (!TextUtils.isEmpty(this.webUrl)) {
                    BbsHelper.startBbs(context, new Intent(), this.webUrl, "payAd");
                }
            } else if ("2".equals(this.picType)) {
                // The "2" and "3" branches do the same thing: they open the code page when the
                // checked package is installed, and otherwise fall back to webUrl when it is set.
                if (isPackageInstalled(context, "com.tencent.mobileqq")) {
                    openQqQrCode(context, this.qq);
                } else if (!TextUtils.isEmpty(this.webUrl)) {
                    BbsHelper.startBbs(context, new Intent(), this.webUrl, "payAd");
                }
            } else if ("3".equals(this.picType)) {
                if (isPackageInstalled(context, "com.tencent.mobileqq")) {
                    openQqQrCode(context, this.qq);
                } else if (!TextUtils.isEmpty(this.webUrl)) {
                    BbsHelper.startBbs(context, new Intent(), this.webUrl, "payAd");
                }
            }
        }
    }

    public void openQqQrCode(Context context, String qq) {
        Intent intent = new Intent();
        // The qq value is added to the end of an already percent-encoded nested URL without being
        // encoded itself. The intent has only data and no component, so the system picks the
        // handler from the URI scheme.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qq));
        context.startActivity(intent);
    }

    private boolean isPackageInstalled(Context context, String apkName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws when the package is absent, and the catch turns that, or any
            // other exception, into false.
            packageManager.getPackageInfo(apkName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
