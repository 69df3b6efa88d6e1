package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;

/**
 * Screen density conversions.
 */
public class DensityUtil {
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
