/*
 * Verifies a login token with a remote server and records the resulting player. config must run
 * first, since init and submit reach preferences and the UI thread through the stored activity.
 * init packs the values into a JSON object and, when a network is up, calls submit on a new
 * thread. submit sends them as a GET query; on state 1 it stores "Blocks" plus the returned uid as
 * "lName" and the uid as "uid", reports the role through MainActivity.submitData, then on the UI
 * thread runs ServerConnectLemonjam.commit and MainActivity.startHandler.
 */
package com.prilalix.a37_inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnect37 {

	private static Handler handler;
	private static JSONObject object;
	private static Context context = null;
	private static MainActivity activity;
	private static SharedPreferences pref;
	private static SharedPreferences.Editor editor;
	private static String decryptStr;
	private static String afterencrypt;
	private static ImageView another;
	private static String uname;
	private static RelativeLayout layout;
	private static String uri;

	public static void config(Context context) {
		ServerConnect37.context = context;
		activity = (MainActivity)ServerConnect37.context;
	}

	public static void init(int pid,int gid,int time,String sign,String token) {
		// The Handler binds to the calling thread's looper, so init must run on a thread that has
		// one; submit posts its timeout toast through it.
		handler = new Handler();
		pref = PreferenceManager.getDefaultSharedPreferences(activity);

		try {
			object = new JSONObject();
			object.put("pid",pid);
			object.put("gid",gid);
			object.put("time",time);
			object.put("sign",sign);
			object.put("token",token);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 1. 判断是否有网络连接
		if (NetworkUtils.isNetworkConnected(activity)) {

			// Without a network nothing is sent, so neither the stored name nor polling is
			// updated.
			new Thread() {
				@Override
				public void run() {
					super.run();
					submit(pid,gid,time,sign,token);//联网提交

					Slog.v("steve","init");

				}
			}.start();
		}
	}



	public static void submit(int pid,int gid,int time,String sign,String token) {

		Slog.v("steve","submit");
		HttpURLConnection conn = null;
		BufferedReader in = null;
		URL url = null;
		String str = null;
		try {
			// The verify endpoint can be overridden through the "verify_url" preference.
			String verifyUrl = pref.getString("verify_url", "https://vt.api.m.37.com/verify/token/");
			String query = "?pid="+pid+"&gid="+gid+"&time="+time+"&sign="+sign+"&token="+token;
			url = new URL(verifyUrl+query);
			// 不记录带有sign和token的参数
			Slog.v("teve",verifyUrl);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Any status other than 200 is dropped without a message.
			if (conn.getResponseCode() == 200) {
				in = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "utf-8"));

				try {
					// Only the first line of the body is parsed, so the JSON must arrive on one
					// line with state 1 and a numeric data.uid, e.g. uid "42" gives lName
					// "Blocks42".
					str = in.readLine();
					Slog.v("steve",str);
					JSONObject response = new JSONObject(str);
					if(response.getInt("state")==1){
						JSONObject data = response.getJSONObject("data");
						Slog.v("steve",data.toString());
						uname = "Blocks"+data.getString("uid");
						editor = pref.edit();
						editor.putString("lName",uname);
						editor.putInt("uid",Integer.parseInt(data.getString("uid")));
						editor.commit();
						// submitData runs on this background thread; only the follow-up steps are
						// posted to the UI thread.
						MainActivity.submitData();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                ServerConnectLemonjam.commit();
                                activity.startHandler();
							}
						});

					}else{
						Slog.v("steve","认证失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		}catch (SocketTimeoutException e){
			// A timeout is shown as a toast through the handler from init; every other error only
			// prints its stack trace.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
