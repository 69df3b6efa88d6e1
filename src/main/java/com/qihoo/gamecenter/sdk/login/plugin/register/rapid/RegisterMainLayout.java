/*
 * Fills the shared form with account and password, the password masked, and posts them under the
 * "register" method; an accepted answer goes through answerSignedIn.
 */
package com.qihoo.gamecenter.sdk.login.plugin.register.rapid;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * Quick registration: account and password; a registered account is signed in and answered to
 * the caller.
 */
public class RegisterMainLayout extends AccountFormLayout {

    /**
     * The intent is accepted but not read.
     */
    public RegisterMainLayout(Context context, Intent intent) {
        super(context, "账号", "密码", "注册", true);
    }

    @Override
    protected String method() {
        return "register";
    }

    @Override
    protected List<NameValuePair> fields(String account, String password) {
        // These are the field names the server receives, in this order.
        return pairs("account", account, "password", password);
    }

    @Override
    protected void onAccepted(JSONObject answer) {
        answerSignedIn(answer);
    }
}
