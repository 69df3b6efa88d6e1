/*
 * Background task that asks the ad server for an ad matching a payment amount. The caller sets a
 * callback, then executes with the amount string as the first parameter. doInBackground goes
 * through runTask to fetchAdInfo, which does the GET request through NetClient. On the main
 * thread, onPostExecute hands the raw response through onTaskResult to the callback. If no
 * callback is set, the response is dropped.
 */
package com.qihoo.gamecenter.sdk.pay.ad;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.task.BaseTask;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.hook.LogUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;

public class AdInfoTask extends BaseTask {
    private AdInfoCallback callback;
    private String adUrl = "https://popup.example/9/popup/pay";
    private Context context;

    public interface AdInfoCallback {
        void onResult(String result);
    }

    public AdInfoTask(Context context, Intent intent) {
        super(context, intent);
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runTask((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onTaskResult((String) result);
    }

    public void setCallback(AdInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String runTask(String... params) {
        return fetchAdInfo(params);
    }

    // Appends the app key and the paid amount to the ad request URL
    private String fetchAdInfo(String... params) {
        // params must hold at least one element; an empty array throws here.
        String rmb = params[0];
        // Example: with params ["600"], the request becomes the base URL followed by "?appkey="
        // plus the app key and "&rmb=600".
        this.adUrl = this.adUrl + "?appkey=" + DensityUtil.getAppKey(this.context) + "&rmb=" + rmb;
        LogUtil.log("jw", "get adinfo url:" + this.adUrl);
        return NetClient.get(this.context, this.adUrl);
    }

    @Override
    protected void onTaskResult(String result) {
        super.onTaskResult(result);
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
