package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.task.TaskCallback;

import java.util.Map;

/**
 * Sends the user's privacy fields to the server on a thread; the reply reaches the callback on
 * the main thread (null when the request failed).
 */
public class PrivacySetter {
    private final TaskCallback callback;

    public PrivacySetter(TaskCallback callback) {
        this.callback = callback;
    }

    public void sync(Context context, Map<String, String> fields) {
        // Each sync gets its own thread, so two syncs are not ordered against each other.
        new Thread(new PrivacySyncTask(this, fields, context)).start();
    }

    void handleSyncResult(final Context context, final String result) {
        AppLogger.log("Plugin.PrivacySetter", "sync result = ", result);
        // Posting to the main looper lets the callback touch views whatever thread produced the
        // result. The context passes through unchanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result, context);
            }
        });
    }
}
