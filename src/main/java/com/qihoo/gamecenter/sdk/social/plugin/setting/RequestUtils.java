package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.HashUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The SDK's request helpers. A signed request sends its query in the clear and protects the rest
 * with a fresh DES key: "m" holds the header fields encrypted with the key, "sign" the MD5 of the
 * sorted sign fields and the key, "k" the key itself encrypted with KEY_SECRET, which the server
 * shares. The server's reply is encrypted with the same key. Also network checks, error answers,
 * nicknames and screen set-up.
 */
public class RequestUtils {
    /**
     * Encrypts each request's DES key into "k". DESKeySpec reads only the first 8 bytes, so this
     * needs at least 8 UTF-8 bytes, and the server must hold the same value.
     */
    public static final String KEY_SECRET = "sdk-req!";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * One shared generator serves both nonces and keys.
     */
    private static final SecureRandom random = new SecureRandom();

    /** A name and value of a request. */
    public static class Param {
        public final String name;
        public final String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** 16 random hex digits. */
    public static String getNonce() {
        // Zero padding keeps the length at exactly 16 even for small values: 255 gives
        // "00000000000000ff". A negative long prints as its two's-complement bits.
        return String.format("%016x", random.nextLong());
    }

    /** A fresh 8-character DES key. */
    public static String getDesKey() {
        // 62 one-byte characters. Eight of them fill exactly the 8 bytes that DES reads.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** name=value pairs joined by &, URL-encoded. */
    public static String form(List<Param> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Param p : params) {
                // The separator goes only before the second and later pairs. A null value sends
                // "name=", and spaces become "+".
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(p.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** The MD5 of the fields sorted by name, as name=value joined by &, followed by the key. */
    public static String sign(List<Param> params, String key) {
        // Sorts a copy, so the caller's list keeps its order. The sort is stable, so equal names
        // keep their relative order.
        List<Param> sorted = new ArrayList<Param>(params);
        Collections.sort(sorted, new Comparator<Param>() {
            @Override
            public int compare(Param a, Param b) {
                return a.name.compareTo(b.name);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Param p : sorted) {
            // Values are signed raw, not URL-encoded. For example, [b=2, a=1] with key K hashes
            // "a=1&b=2K".
            sb.append(sb.length() == 0 ? "" : "&").append(p.name).append('=').append(p.value == null ? "" : p.value);
        }
        return HashUtil.hash(sb + key);
    }

    public static String buildUrl(String base, List<Param> query, List<Param> header, List<Param> sign, String key) {
        // The query goes first, then m, sign and k. The caller's query list is not changed.
        List<Param> all = new ArrayList<Param>(query);
        all.add(new Param("m", encrypt(form(header), key)));
        all.add(new Param("sign", sign(sign, key)));
        all.add(new Param("k", encrypt(key, KEY_SECRET)));
        return base + form(all);
    }

    private static Cipher des(int mode, String key) throws Exception {
        // With ECB and PKCS5 padding, the ciphertext is always a multiple of 8 bytes.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // A key shorter than 8 UTF-8 bytes throws here. encrypt turns that into
        // IllegalStateException, and decrypt into null.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    /** URL-safe Base64 of the text encrypted with the key. */
    public static String encrypt(String text, String key) {
        try {
            // URL_SAFE and NO_WRAP give no "+", "/" or line breaks. Any "=" padding is left for
            // form() to encode.
            return Base64.encodeToString(des(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text that encrypt gave; null when the body is missing or not encrypted with the key. */
    public static String decrypt(String body, String key) {
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before decoding. Bad Base64 or bad padding returns
            // null.
            return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(body.trim(), Base64.URL_SAFE | Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reply read with the key; null when there is none or it cannot be read, which is
     * reported as an API error.
     */
    public static ApiResponse parseResponse(String tag, Context context, String body, String key, String url) {
        String text = decrypt(body, key);
        if (text == null) {
            AppLogger.error(tag, "reply cannot be read: ", body);
            // A null body is only logged. An empty or unreadable body is also reported as an API
            // error.
            if (body != null) {
                SocialStatUtils.sendApiErrorStat(context, "decrypt", url, body, false);
            }
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            AppLogger.error(tag, "reply is not JSON: ", text);
        }
        // Text that is not JSON still yields a response, with a null json that callers must check.
        return new ApiResponse(text, body, json);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null; an absent id gives "".
        return id == null ? "" : id;
    }

    /** Another player's number with its middle hidden: 138****0000. */
    public static String convertPhone(Context context, String phone) {
        // Numbers under 7 characters are shown whole. Otherwise the first 3 and last 4 characters
        // are kept: "13800000000" gives "138****0000".
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** The player's own number, shown whole. */
    public static String convertSelfPhone(Context context, String phone) {
        return phone;
    }

    /**
     * The name to show: the remark, else the nickname, else the phone, else "玩家" and the id;
     * the player's own entry is marked "(我)".
     */
    public static String resolveNickname(Context context, String nick, String userId, String phone, String remark, boolean self) {
        // Null and empty both count as absent at every step.
        String name = !TextUtils.isEmpty(remark) ? remark : !TextUtils.isEmpty(nick) ? nick
                : !TextUtils.isEmpty(phone) ? phone : "玩家" + userId;
        return self ? name + "(我)" : name;
    }

    /**
     * Resolves each user's shown name in place and drops its raw phone; with flag 2 the signed-in
     * user's own entry is marked as such.
     */
    public static void convertNicknames(Context context, JSONArray users, long flags) {
        if (users == null) {
            return;
        }
        String self = UserSession.getQid(context);
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null) {
                String phone = user.optString("phone", null);
                // Only bit 2 of the flags enables marking. The session qid is compared with the
                // entry's "qid".
                boolean isSelf = (flags & 2) != 0 && self != null && self.equals(user.optString("qid"));
                try {
                    // The remark is always null here, so the name is the nickname, else the masked
                    // phone, else "玩家" and the qid. The user's own number is masked too.
                    user.put("nick", resolveNickname(context, user.optString("nick", null), user.optString("qid"),
                            TextUtils.isEmpty(phone) ? null : convertPhone(context, phone), null, isSelf));
                } catch (JSONException e) {
                    AppLogger.error("RequestUtils", "", e);
                }
                // Runs even when put fails, so the raw phone never remains in the entry.
                normalizeUser(user);
            }
        }
    }

    /** A white screen for the SDK's boards. */
    public static void setupWindow(Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** A one-button prompt (function 2108) over the caller; its answer reaches the callback. */
    public static void showAlertDialog(Context context, Intent intent, String title, String msg, String okText, IDispatcherCallback callback) {
        // Passes on the caller's "screen_orientation", which is true when absent.
        Intent dialog = new Intent().putExtra("function_code", 2108).putExtra("dlg_type", "ok").putExtra("dlg_title", title)
                .putExtra("dlg_msg", msg).putExtra("dlg_ok", okText)
                .putExtra("screen_orientation", intent.getBooleanExtra("screen_orientation", true));
        Matrix.invokeActivity(context, dialog, callback);
    }

    /** Drops the raw phone number, which only the shown name may carry. */
    public static void normalizeUser(JSONObject user) {
        user.remove("phone");
    }

    /** {"errno":errno,"errmsg":msg} */
    public static String makeErrorJson(int errno, String msg) {
        try {
            // JSONObject drops a key put with null, so a null msg leaves out "errmsg".
            return new JSONObject().put("errno", errno).put("errmsg", msg).toString();
        } catch (JSONException e) {
            // An int and a string never make put fail, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    public static void setScreenOrientation(boolean landscape, Activity activity) {
        // The sensor variants follow the device's tilt within landscape or portrait.
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager counts as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True with a network; without one, toasts the message (and the detail, when given) and answers false. */
    public static boolean checkNetwork(Context context, String msg, String detail) {
        if (isNetworkAvailable(context)) {
            return true;
        }
        // A null detail shows the message alone.
        ToastUtil.show(context, detail == null ? msg : msg + "\n" + detail);
        return false;
    }
}
