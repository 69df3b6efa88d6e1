/*
 * Fetches the push server's address, port and heartbeat from the dispatch URL on a single
 * background thread, so loads run one at a time in call order. Each good answer replaces the
 * cached DispatchCache. Every later failure hands that cache back to the listener, with
 * fromNetwork false and an error code. The connected config is tracked by onConnected and
 * onDisconnected only for logging.
 */
package com.qihoo.pushsdk.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.pushsdk.util.Logger;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the dispatch server which push server to use, on its own thread. A failed load answers
 * the last good config, if any, as not from the network: error 1 without a network, 2 otherwise.
 */
public class ConfigDispatcher {
    public static final String DISPATCH_URL = "https://push-dispatch.example/push/dispatch";
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_LOAD_FAILED = 2;

    public interface DispatchListener {
        void onConfigLoaded(DispatchCache cache, PushConfig config, boolean fromNetwork, int errorCode, boolean isForceDisconnect);
    }

    private static ConfigDispatcher instance;
    private final Context context;
    /**
     * Single thread, so overlapping loadPushConfigure calls queue instead of racing on cache.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Written only on the loader thread; null until the first successful load.
     */
    private DispatchCache cache;
    private PushConfig connected;
    /** When the last load started. */
    public volatile long lastLoadTime;

    private ConfigDispatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConfigDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigDispatcher(context);
        }
        return instance;
    }

    public void loadPushConfigure(final DispatchListener listener, final boolean isForceDisconnect) {
        // Stamped on the calling thread before the task is queued, so it marks the request, not
        // the moment the fetch runs.
        lastLoadTime = System.currentTimeMillis();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
                // With no active or connected network the fetch is skipped, and the cached config,
                // or null when there is none, is reported with error 1.
                if (network == null || !network.isConnected()) {
                    listener.onConfigLoaded(cache, cache == null ? null : cache.getConfig(), false, ERROR_NO_NETWORK, isForceDisconnect);
                    return;
                }
                try {
                    JSONObject answer = new JSONObject(NetClient.get(context, DISPATCH_URL));
                    // ip, port and heartbeat are required, and a missing one throws into the
                    // catch; pending is optional and defaults to 0.
                    PushConfig config = new PushConfig(answer.getString("ip"), answer.getInt("port"), answer.getLong("heartbeat"));
                    cache = new DispatchCache(config, answer.optLong("pending"));
                    listener.onConfigLoaded(cache, config, true, 0, isForceDisconnect);
                } catch (Exception e) {
                    Logger.debug("ConfigDispatcher", "dispatch failed", e);
                    // On any failure the previous cache is kept and reported as not from the
                    // network, with error 2.
                    listener.onConfigLoaded(cache, cache == null ? null : cache.getConfig(), false, ERROR_LOAD_FAILED, isForceDisconnect);
                }
            }
        });
    }

    public void onConnected(PushConfig config) {
        connected = config;
        Logger.debug("ConfigDispatcher", "connected to " + config);
    }

    public void onDisconnected(PushConfig config) {
        // Logs the config recorded by onConnected when there is one, else the argument.
        Logger.debug("ConfigDispatcher", "disconnected from " + (connected != null ? connected : config));
        connected = null;
    }
}
