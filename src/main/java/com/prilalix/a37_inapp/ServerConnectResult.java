/*
 * Asks the game server whether the player's purchase has completed and, if it has, unlocks content
 * in the Unity game. config must run first with the MainActivity. commit builds a JSON body
 * holding only the stored uid and, when a network is present, runs submit on a background thread.
 * submit encrypts and POSTs that body as ServerConnectLemonjam does and decrypts the reply. On
 * message 1 it notifies Unity, sets MainActivity's purchase state, then has ServerConnectLemonjam
 * upload the updated stats.
 */
package com.prilalix.a37_inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务器查询购买结果并通知游戏
 */
public class ServerConnectResult {

	private static Context context = null;
	private static MainActivity activity;
	private static SharedPreferences pref;
	private static SharedPreferences.Editor editor;
	private static String afterencrypt;
	private static String decryptStr;

	private static RelativeLayout layout;
	private static ImageView another;

	private static Handler handler;

	private static JSONObject object;
	private static String uname;
	private static String uri;

	/* 设置初值 */
	public static void config(Context _context) {
		context = _context;
		activity = (MainActivity) context;
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = pref.edit();
	}

	public static void commit() {
		handler = new Handler();
		try {
			object = new JSONObject();
			// With no stored uid, the fixed default number is sent instead.
			object.put("uid", pref.getInt("uid", 1234567890));// uid
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without a network nothing is sent, and the game gets no purchase callback.
		if (NetworkUtils.isNetworkConnected(context) == true) {
			Thread connectThread = new Thread() {
				public void run() {
					super.run();

					submit();
					Slog.v("steve", "commit");
				}
			};
			connectThread.start();
		}

	}

	/* 连接服务器 */
	public static void submit() {
		Slog.v("steve", "submit");
		HttpURLConnection conn =null;
		try {
			// The base URL and its fallback are the same as ServerConnectLemonjam's, but the
			// endpoint path differs.
			URL url = new URL(pref.getString("game_server", "http://203.0.113.10:8080") + "/Cross/BlocksResult");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", "Fiddler");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setConnectTimeout(5000);// 5秒连接超时
			OutputStream os = conn.getOutputStream();

			try {
				byte[] data = object.toString().getBytes("UTF-8");
				byte[] encryptedData = RSAAndroid.encryptData(data);
				afterencrypt = Base64Utils.encode(encryptedData);
				// Base64 text is ASCII, so the default-charset bytes match UTF-8.
				os.write(afterencrypt.getBytes());
				Slog.v("steve", object.toString());
				Slog.v("steve", String.valueOf(object.toString().getBytes(
						"UTF-8")));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "utf-8"));

				try {

					String jsonstr = reader.readLine();
					Slog.v("steve", jsonstr.toString());
					try {
						byte[] decryptedData = RSAAndroid
								.decryptData(Base64Utils.decode(jsonstr));
						// decryptStr keeps its value between calls and is replaced only when
						// decryption succeeds.
						decryptStr = new String(decryptedData);
						Slog.v("RESULT",decryptStr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					JSONObject resultobject;
					// Starting at 0 means a reply without a readable message field is handled like
					// any reply other than 1, so nothing happens.
					int message = 0;
					if (decryptStr!=null&&!"".equals(decryptStr)) {
						resultobject = new JSONObject(decryptStr);
						try {
							message = resultobject.getInt("message");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Message 1 confirms the purchase. Only this value triggers the unlock,
						// the state changes and the stats upload.
						if (message == 1) {
							Slog.v("steve","isPlay:"+pref.getBoolean("isPlay", false));
							// isPlay picks the receiver of PurchaseSuccessCallBack: "GameLogic"
							// when true, "lvs" otherwise. GameLogic gets CheckPurchaseCallBack in
							// both cases.
							if(pref.getBoolean("isPlay", false)){
								Slog.v("RESULT","GameLogic");
								UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");
								UnityPlayer.UnitySendMessage("GameLogic", "PurchaseSuccessCallBack", "购买成功");
								Slog.v("RESULT","GameLogic");
							}else {
								Slog.v("RESULT","lvs");
								UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");
								UnityPlayer.UnitySendMessage("lvs", "PurchaseSuccessCallBack", "购买成功");
								Slog.v("RESULT","lvs");
							}
							MainActivity.setPramas(1, 3, 0, 1, 0);
							MainActivity.purchased = true;
							// ServerConnectLemonjam.commit is posted to the UI thread because its
							// new Handler() needs a thread with a Looper. That call then starts
							// its own upload thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ServerConnectLemonjam.commit();
								}
							});
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				reader.close();
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
