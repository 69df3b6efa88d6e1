package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

/**
 * Gives a page the signed-in user's session cookie before it loads.
 */
public class CookieSyncer {
    public interface SyncCallback {
        void onSynced(boolean isSucc);
    }

    /** Sets the access token as the "access_token" cookie of the URL; the callback runs on the main thread. */
    public static void sync(WebView webView, String url, final SyncCallback callback) {
        boolean synced = false;
        String token = UserSession.getAccessToken();
        // With no URL or no token, nothing is written and the callback gets false.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setCookie(url, "access_token=" + token);
            // flush() persists the cookie now, so the page loaded next can see it.
            cookies.flush();
            synced = true;
        }
        final boolean result = synced;
        // The callback is posted even when already on the main thread, so it always runs after
        // sync() returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSynced(result);
            }
        });
    }
}
