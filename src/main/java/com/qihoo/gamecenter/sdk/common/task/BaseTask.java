package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * A background task of the SDK: runTask off the main thread, onTaskResult on it, and the result
 * handed to the callback given to execute.
 */
public abstract class BaseTask<P, R> extends AsyncTask {
    protected final Context context;
    protected final Intent intent;
    private TaskCallback callback;

    public BaseTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Runs off the main thread, so it must not touch views.
     */
    protected abstract String runTask(String... params);

    protected void onTaskResult(String result) {
        if (callback != null) {
            callback.onResult(result, context);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Every parameter must be a String, or the cast throws.
        String[] args = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = (String) params[i];
        }
        return runTask(args);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread, and a failed task's null is passed on as null.
        onTaskResult((String) result);
    }

    public void execute(TaskCallback callback) {
        this.callback = callback;
        // Starts with no parameters, so runTask gets an empty array. An AsyncTask runs only once,
        // and a second execute throws.
        execute();
    }
}
