package com.qihoo.gamecenter.sdk.pay.util;

import android.content.Intent;

/**
 * Reads the pay request's extras.
 */
public class PayIntentUtil {
    /** The caller allows the ad after payment unless "show_pay_ad" is false. */
    public static boolean shouldShowAd(Intent intent) {
        // A missing extra counts as true. Only an explicit false hides the ad.
        return intent.getBooleanExtra("show_pay_ad", true);
    }
}
