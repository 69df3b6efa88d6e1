/*
 * Stand-in for the WeChat open SDK (not served as a jar). Its IWXAPI records what is sent in
 * sent, finds the WeChat app by its package, and reads a sign-in answer from an intent's
 * "wx_errcode", "wx_code" and "wx_state" extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	/** Every request sent to the WeChat app, oldest first. */
	public static final List<BaseReq> sent = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return id != null && !id.isEmpty();
			}

			@Override
			public void unregisterApp() {
				registered = null;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (registered == null || !isWXAppInstalled()) {
					return false;
				}
				sent.add(req);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Reads only wx_ extras, always as SendAuth.Resp. The real SDK parses WeChat's own
				// answer of any type.
				if (!intent.hasExtra("wx_errcode")) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra("wx_errcode", -1);
				resp.code = intent.getStringExtra("wx_code");
				resp.state = intent.getStringExtra("wx_state");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
