/*
 * Reports a device id and level to a game server and passes the level the server sends back into
 * the Unity scene. config must run first, because init casts nothing itself and uses the stored
 * activity for preferences and the network check. init builds the JSON body and, when online, runs
 * submit on a new thread. submit RSA-encrypts and Base64-encodes the body, posts it, then decodes
 * and decrypts the one-line reply the same way in reverse. The reply's deviceId is kept under the
 * "jump" preference, which init reads back when offline; all state sits in static fields shared by
 * these methods.
 */
package com.prilalix.a37_inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtils {
    private static Context context = null;
    private static MainActivity activity;
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    private static Handler handler;
    private static RelativeLayout layout;
    private static ImageView another;
    private static JSONObject object;
    private static String uri;
    private static String decryptStr;
    private static String afterencrypt;

    public static void config(Context context){
        VersionUtils.context = context;
        // The cast throws ClassCastException unless the context passed in is a MainActivity, so
        // callers must pass that activity.
        activity = (MainActivity) VersionUtils.context;
    }

    public static void init(String deviceid, int level){
        // The Handler binds to the calling thread's Looper; submit later posts its timeout toast
        // through it, so init belongs on a thread with a Looper, such as the main thread.
        handler = new Handler();
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // A failed put is only printed, so object may go out holding only the fields added
            // before the failure.
            object = new JSONObject();
            object.put("deviceId", deviceid);
            object.put("lastLevel", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request runs on a worker thread because Android forbids network I/O on the main
        // thread.
        if (NetworkUtils.isNetworkConnected(activity)){
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    submit();
                }
            }.start();
        } else {
            // Offline, only the value saved by the last successful submit is read back, or an
            // empty string if none was ever saved.
            uri = pref.getString("jump", "");
            if ("no pic".equals(uri)) {
            }
        }
    }

    public static void submit(){
        HttpURLConnection conn = null;
        try{
            // The base address comes from the "game_server" preference, with a fixed fallback, and
            // the endpoint path is appended to it.
            String urlStr = pref.getString("game_server", "http://203.0.113.10:8080") + "/Cross/Blocks";
            URL url  = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "Fiddler");
            conn.setRequestProperty("Content-Type", "application/json");
            // Only the connect phase has a timeout here, so the SocketTimeoutException branch
            // below covers a slow or unreachable server.
            conn.setConnectTimeout(5000);
            OutputStream os = conn.getOutputStream();
            try {
                // If encryption or encoding throws, the error is printed and nothing is written,
                // but the request is still sent.
                byte[] encryptByte = RSAAndroid.encryptData(object.toString().getBytes("UTF-8"));
                afterencrypt = Base64Utils.encode(encryptByte);
                os.write(afterencrypt.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reading the response code sends the request; any status other than 200 skips the
            // reply entirely.
            if (conn.getResponseCode() == 200){
                InputStream in = conn.getInputStream();
                BufferedReader reader= new BufferedReader(new InputStreamReader(in,"utf-8"));
                try {
                    // Only the first line is read, so the whole Base64 reply is expected on one
                    // line.
                    String jsonStr = reader.readLine();
                    Log.v("VersionUtils", String.valueOf(jsonStr));
                    decryptStr = null;
                    try {
                        byte[] decryptByte = RSAAndroid.decryptData(Base64Utils.decode(jsonStr));
                        decryptStr = new String(decryptByte);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty or unreadable answer leaves decryptStr null and is skipped as bad JSON.
                    JSONObject object = new JSONObject(decryptStr == null ? "" : decryptStr);
                    // A missing deviceId throws JSONException, which skips both the Unity message
                    // and the saved preference.
                    uri = object.getString("deviceId");
                    // The "ThisNoNumber" reply skips the level update but is still stored under
                    // "jump" below.
                    if (!uri.equals("ThisNoNumber")) {
                        UnityPlayer.UnitySendMessage("GameLogic", "SetCurrentLatestLevel",
                                                     String.valueOf(object.getInt("lastLevel")));
                        Log.v("VersionUtils", decryptStr);
                    }
                    editor = pref.edit();
                    editor.putString("jump", uri);
                    // commit writes synchronously, which is acceptable here because submit runs
                    // off the main thread.
                    editor.commit();
                } catch (JSONException e){
                    e.printStackTrace();
                }
                reader.close();
            }
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(ProtocolException e){
            e.printStackTrace();
        }catch(SocketTimeoutException e){
            // Toasts must be shown from the Handler's thread, since this code runs on the worker
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
                }
            });
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if (conn != null) {
                // Disconnecting in finally frees the connection on every path, including the
                // exceptions above.
                conn.disconnect();
            }
        }
    }

}
