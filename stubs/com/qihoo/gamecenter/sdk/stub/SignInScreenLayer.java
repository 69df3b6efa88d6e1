/*
 * Stand-in for the sign-in service's full login screen (function 257; the service is not
 * rebuilt): account and password, checked by the account server (the local server in runs and
 * tests); a sign-in becomes the SDK's session and is answered as the server's JSON.
 */
package com.qihoo.gamecenter.sdk.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

public class SignInScreenLayer implements PluginLayers.PluginLayer {

	@Override
	public void run(final ActivityHost host, Intent intent) {
		final Activity activity = (Activity) host;
		((ControllableActivity) host).setActivityControl(new BaseControl(host) {
			@Override
			public void onCreateControl(Bundle savedInstanceState) {
				activity.setContentView(new AccountFormLayout(activity, "账号", "密码", "登录", true) {
					@Override
					protected String method() {
						return "login";
					}

					@Override
					protected List<NameValuePair> fields(String account, String password) {
						return pairs("account", account, "password", password);
					}

					@Override
					protected void onAccepted(JSONObject answer) {
						answerSignedIn(answer);
					}
				});
			}
		});
	}
}
