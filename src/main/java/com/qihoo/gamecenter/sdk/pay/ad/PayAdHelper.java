/*
 * Runs after a successful payment: it shows a toast and, when the payment qualifies, fetches an ad
 * and shows it. showAfterPay decides whether to show an ad and for what amount. showAdDialog runs
 * AdInfoTask, and its callback parses the response and builds an AdDialog on
 * SdkState.currentContext rather than on the context passed in.
 */
package com.qihoo.gamecenter.sdk.pay.ad;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.SdkState;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.hook.LogUtil;
import com.qihoo.gamecenter.sdk.pay.model.PayResponse;
import com.qihoo.gamecenter.sdk.pay.util.PayIntentUtil;

import org.json.JSONObject;

public class PayAdHelper {
    public static void showAfterPay(PayResponse.Result result, Context context, Intent intent) {
        ToastUtil.show(context, "支付成功");
        if (result != null) {
            int couponAmount = result.getCouponAmount();
            int amount = result.getAmount();
            boolean notRecharge = !intent.getBooleanExtra("isRecharge", false);
            LogUtil.log("jw", "ad amount:" + amount + ",couponA:" + couponAmount);
            // An ad needs three things: the amount differs from the coupon amount, the intent is
            // not a recharge, and PayIntentUtil.shouldShowAd allows it.
            if (amount != couponAmount && notRecharge && PayIntentUtil.shouldShowAd(intent)) {
                // Example: an amount of 1000 with a coupon of 300 requests an ad for 700, and with
                // no coupon for 1000. An amount of 500 with a coupon of 500 gets no ad.
                if (couponAmount > 0) {
                    showAdDialog(context, intent, amount - couponAmount);
                } else {
                    showAdDialog(context, intent, result.getAmount());
                }
            } else {
                LogUtil.log("jw", "dot show pay ad");
            }
        }
    }

    private static void showAdDialog(Context context, Intent intent, int amount) {
        LogUtil.log("jw", "show pay ad:" + amount);
        AdInfoTask task = new AdInfoTask(context, intent);
        task.setCallback(new AdInfoTask.AdInfoCallback() {
            @Override
            public void onResult(String result) {
                try {
                    LogUtil.log("jw", "pay succ ad result:" + result);
                    // The expected shape is content.errno equal to "0" plus content.data. A
                    // missing key or malformed text throws, and the catch below only logs it.
                    JSONObject json = new JSONObject(result).getJSONObject("content");
                    if ("0".equals(json.getString("errno"))) {
                        AdItem adInfo = AdItem.parseFromJson(json.getJSONObject("data"));
                        LogUtil.log("jw", "data:" + adInfo);
                        if (adInfo != null && SdkState.currentContext != null) {
                            AdDialog dialog = new AdDialog(SdkState.currentContext);
                            // Back and outside taps cannot close the dialog, so only the close
                            // button or a tap on the picture while online dismisses it.
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.loadAd(adInfo);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.log("jw", "json err:" + Log.getStackTraceString(e));
                }
            }
        });
        // The amount goes in as a string and becomes params[0], which AdInfoTask sends as the rmb
        // query value.
        task.execute(new String[]{"" + amount});
    }
}
