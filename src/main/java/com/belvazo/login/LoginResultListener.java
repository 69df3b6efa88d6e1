/*
 * Shows the SDK login outcome as a long toast: on success the bundle's token, gid, pid and userid
 * values, and on failure only the message text.
 */
package com.belvazo.login;

import android.os.Bundle;
import android.widget.Toast;

import com.belvazo.msdk.api.SQResultListener;

class LoginResultListener implements SQResultListener{
	final MainActivity activity;
	LoginResultListener(MainActivity activity){
		this.activity = activity;
	}
	@Override
	public void onSuccess(Bundle bundle) {
		Toast.makeText(activity, "登录成功:\n token:" + bundle.getString("token") + "\n gid:" + bundle.getString("gid") + "\n pid:" + bundle.getString("pid") + "\n uid:" + bundle.getString("userid"), Toast.LENGTH_LONG).show();
	}
	@Override
	public void onFailture(int errorTag, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}
}
