/*
 * Stand-in for the game platform's sign-in and billing SDK facade (the platform SDK is not
 * rebuilt). Sign-in and pay go to the platform server named by the app's "verify_url" setting
 * (the local server in runs and tests). Pay answers unpaid unless a test's own call to
 * setPaid(true) says otherwise. Role reports, logs and lifecycle calls are recorded in calls.
 */
package com.belvazo.msdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.Exit360;
import com.belvazo.msdk.api.sdk.Platform;
import com.belvazo.msdk.api.sdk._360;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class BelvaZoCore {
	private static final BelvaZoCore instance = new BelvaZoCore();
	/** Recorded calls, oldest first: "log:...", "submitRoleInfo:{...}", "onResume", ... */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	/** The account that the next sign-in uses, as the user would type it; null or "" fails. */
	public static String account = "player";
	private static boolean paid = false;

	private final Handler main = new Handler(Looper.getMainLooper());
	private Context context;
	private String appKey;
	private String token;
	private SQResultListener switchAccountListener;
	private SQResultListener backToGameLoginListener;

	public static BelvaZoCore getInstance() {
		return instance;
	}

	/** Only a test's own call makes the next payments succeed. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	public static void sendLog(String msg) {
		record("log:" + msg);
	}

	private static void record(String call) {
		calls.add(call);
		Log.i("BelvaZoCore", call);
	}

	public void setDebug(boolean debug) {
		record("setDebug:" + debug);
	}

	public void init(Context context, String appKey, SQResultListener listener) {
		this.context = context;
		this.appKey = appKey;
		listener.onSuccess(new Bundle());
	}

	public void setSwitchAccountListener(SQResultListener listener) {
		switchAccountListener = listener;
	}

	public void setBackToGameLoginListener(SQResultListener listener) {
		backToGameLoginListener = listener;
	}

	public void login(Context context, SQResultListener listener) {
		this.context = context;
		signIn(listener);
	}

	public void changeAccount(Context context, SQResultListener listener) {
		this.context = context;
		signIn(listener);
	}

	/** The user switches to another account from the platform's own menu. */
	public void switchAccount(String newAccount) {
		account = newAccount;
		signIn(switchAccountListener);
	}

	/** The user chooses "back to the game's login" in the platform's own menu. */
	public void backToGameLogin() {
		backToGameLoginListener.onSuccess(new Bundle());
	}

	public void creatRoleInfo(HashMap<String, String> info) {
		record("creatRoleInfo:" + new JSONObject(info));
	}

	public void submitRoleInfo(HashMap<String, String> info) {
		record("submitRoleInfo:" + new JSONObject(info));
	}

	public void upgradeRoleInfo(HashMap<String, String> info) {
		record("upgradeRoleInfo:" + new JSONObject(info));
	}

	public void pay(Context context, final String orderId, String productName, String productUnit,
			String serverId, String serverName, String extend, String roleId, String roleName,
			int roleLevel, final float money, int ratio, final SQResultListener listener) {
		record("pay:" + orderId + " " + money + " " + roleId);
		new Thread() {
			@Override
			public void run() {
				JSONObject reply = paid ? get("/sdk/pay", "token=" + encode(token) + "&order="
						+ encode(orderId) + "&money=" + money) : null;
				answer(listener, reply, "unpaid");
			}
		}.start();
	}

	public void showExitDailog(Context context, SQResultListener listener) {
		_360.mContext = context;
		_360.listener = listener;
		Platform.init = new Platform(context);
		context.startActivity(new Intent(context, Exit360.class));
	}

	private void signIn(final SQResultListener listener) {
		final String name = account;
		new Thread() {
			@Override
			public void run() {
				JSONObject reply = name == null || name.isEmpty() ? null
						: get("/sdk/login", "account=" + encode(name) + "&appkey=" + encode(appKey));
				token = reply == null ? null : reply.optString("token");
				answer(listener, reply, "sign in failed");
			}
		}.start();
	}

	private void answer(final SQResultListener listener, final JSONObject reply, final String failure) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (reply == null) {
					listener.onFailture(-1, failure);
					return;
				}
				Bundle bundle = new Bundle();
				for (java.util.Iterator<String> keys = reply.keys(); keys.hasNext();) {
					String key = keys.next();
					bundle.putString(key, reply.optString(key));
				}
				listener.onSuccess(bundle);
			}
		});
	}

	/** GET on the platform server; null when it refuses or cannot be reached. */
	private JSONObject get(String path, String query) {
		try {
			URL base = new URL(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("verify_url", "https://vt.api.m.37.com/verify/token/"));
			HttpURLConnection conn = (HttpURLConnection) new URL(base, path + "?" + query).openConnection();
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return new JSONObject(body);
		} catch (Exception e) {
			Log.w("BelvaZoCore", "platform request failed", e);
			return null;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void onStart() {
		record("onStart");
	}

	public void onRestart() {
		record("onRestart");
	}

	public void onResume() {
		record("onResume");
	}

	public void onPause() {
		record("onPause");
	}

	public void onStop() {
		record("onStop");
	}

	public void onDestroy() {
		record("onDestroy");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		record("onActivityResult:" + requestCode);
	}

	public void onNewIntent(Intent intent) {
		record("onNewIntent");
	}
}
