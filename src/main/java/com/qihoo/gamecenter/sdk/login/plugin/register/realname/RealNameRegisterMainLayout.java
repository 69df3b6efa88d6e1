/*
 * Fills the shared form with a name and an ID number, unmasked, and posts them under the
 * "realname" method with the current session's access token. On acceptance it shows a toast and
 * closes the activity, with no callback to the caller.
 */
package com.qihoo.gamecenter.sdk.login.plugin.register.realname;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * Real-name registration of the signed-in user: name and ID number.
 */
public class RealNameRegisterMainLayout extends AccountFormLayout {

    public RealNameRegisterMainLayout(Context context, Intent intent) {
        super(context, "真实姓名", "身份证号", "提交", false);
    }

    @Override
    protected String method() {
        return "realname";
    }

    @Override
    protected List<NameValuePair> fields(String name, String idNumber) {
        // The token is read from UserSession at submit time, so a user must be signed in first;
        // the two fields are sent as name and idcard.
        return pairs("access_token", UserSession.getAccessToken(), "name", name, "idcard", idNumber);
    }

    @Override
    protected void onAccepted(JSONObject answer) {
        ToastUtil.show(activity, "实名认证成功");
        activity.finish();
    }
}
