/*
 * Reports the player's saved name, level and purchase counters to the game server and applies the
 * server's reply to the Unity game. config must run first with the MainActivity, because commit
 * and submit read the static preferences, editor and activity it sets. commit builds the JSON
 * payload on the calling thread and, when a network is present, runs submit on a new thread.
 * submit RSA-encrypts and Base64-encodes the payload and POSTs it. It then decrypts the first
 * reply line and uses its "message" field to send the latest level and unlock state to "GameLogic"
 * and to set MainActivity.purchased.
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

public class ServerConnectLemonjam {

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

		// Preferences are re-read through activity, so config must have run first.
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
		try {
			object = new JSONObject();
			object.put("lName", pref.getString("lName", ""));
			// Missing keys fall back to 1 for the level and 0 for every counter, so a fresh
			// install reports level 1 with no purchases.
			object.put("lLevel", pref.getInt("lLevel", 1));// 关卡
			object.put("Count", pref.getInt("purchaseCount", 0));// 购买次数
			object.put("Sum", pref.getInt("purchaseSum", 0));// 总购买金额
			object.put("start", pref.getInt("startPurachase", 0));// 开始购买请求
			object.put("finish", pref.getInt("finishPurachase", 0));// 购买完成
			object.put("failed", pref.getInt("failedPurachase", 0));// 购买失败
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without a network the call does nothing: no request is made and the game gets no
		// callback.
		if (NetworkUtils.isNetworkConnected(context) == true) {
			// The blocking HTTP call runs off the main thread, and the Unity messages below are
			// sent from this worker thread.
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
		HttpURLConnection conn = null;
		try {
			// The base URL comes from the game_server preference, with a built-in fallback, and
			// the endpoint path is appended to it.
			URL url = new URL(pref.getString("game_server", "http://203.0.113.10:8080") + "/Cross/Blocks37Iap");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", "Fiddler");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setConnectTimeout(5000);// 5秒连接超时
			Slog.v("steve数据：", object.toString());
			// Opening the output stream starts the connection, so connect failures surface here as
			// IOException or SocketTimeoutException.
			OutputStream os = conn.getOutputStream();

			// Encryption errors are only logged, and the response code is still requested after
			// them.
			try {
				byte[] data = object.toString().getBytes("UTF-8");
				byte[] encryptedData = RSAAndroid.encryptData(data);
				afterencrypt = Base64Utils.encode(encryptedData);
				// Base64 text is ASCII, so the platform default charset gives the same bytes as
				// UTF-8.
				os.write(afterencrypt.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (conn.getResponseCode() == 200) {
				BufferedReader reader  = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "utf-8"));

				try {

					// The reply is read as a single Base64 line, and any further lines are
					// ignored.
					String jsonstr = reader.readLine();
					Slog.v("steve",jsonstr);
					// Resetting first makes a failed decrypt leave null, so the handling below is
					// skipped rather than run on an earlier reply.
					decryptStr = null;
					try {
						byte[] decryptedData = RSAAndroid
								.decryptData(Base64Utils.decode(jsonstr));
						decryptStr = new String(decryptedData);
					} catch (Exception e) {
						e.printStackTrace();
					}

					JSONObject resultobject;
					// -1 stands for a reply without a readable message field, which matches
					// neither branch, so nothing is sent to the game.
					int message = -1;
					boolean firstRequest;
					if (decryptStr!=null && !"".equals(decryptStr)) {
						firstRequest = true;
						Slog.v("steve", "第一次访问服务器");
						resultobject = new JSONObject(decryptStr);
						try {
							message = resultobject.getInt("message");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Slog.v("steve 解析之后的结果：",resultobject.toString());
						// Message 1 means the server knows this player, so the server's level and
						// purchase state replace the game's.
						if (message == 1) {
							UnityPlayer
									.UnitySendMessage(
											"GameLogic",
											"SetCurrentLatestLevel",
											String.valueOf(resultobject.getInt("lLevel")));

							if (firstRequest) {
								Slog.v("steve","是否购买："
										+ resultobject.getInt("finishPurachase"));
								// Any positive count unlocks: a finishPurachase of 2 sends
								// CheckPurchaseCallBack, while 0 sends CheckPurchaseCallBack2.
								if (resultobject.getInt("finishPurachase") > 0) {
									UnityPlayer.UnitySendMessage("GameLogic",
											"CheckPurchaseCallBack", "解锁关卡");
									MainActivity.purchased = true;
								} else {
									UnityPlayer.UnitySendMessage("GameLogic",
											"CheckPurchaseCallBack2", "未解锁");
									MainActivity.purchased = false;
								}
								try {
									Slog.v("steve 第一次获取信息",resultobject.getString("lName") + "     "
											+ resultobject.getInt("lLevel")
											+ "     "
											+ resultobject
													.getInt("finishPurachase"));

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						} else if (message == 0) {
							// 服务器没有该用户信息
							if (firstRequest) {
								// With no server record the game is reset to level 0 and locked, a
								// role is created, and the server time is stored as createTime.
								UnityPlayer.UnitySendMessage("GameLogic",
										"SetCurrentLatestLevel",
										String.valueOf(0));
								MainActivity.purchased = false;
								UnityPlayer.UnitySendMessage("GameLogic",
										"CheckPurchaseCallBack2", "未解锁");
								MainActivity.createRole();
								editor.putInt("createTime",
										MainActivity.getSerTime());
								editor.commit();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block disconnects in every outcome, including non-200 replies and
			// silently ignored timeouts.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
