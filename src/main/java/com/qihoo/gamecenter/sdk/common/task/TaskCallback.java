package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;

/**
 * Receives a task's result on the main thread.
 */
public interface TaskCallback {
    /**
     * result is null when the task failed, as GetUserInfoTask returns it.
     */
    void onResult(String result, Context context);
}
