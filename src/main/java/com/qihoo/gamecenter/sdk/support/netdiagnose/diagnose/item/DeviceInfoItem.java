/*
 * Logs the manufacturer and model, the Android release and API level, and the context's package
 * name; there is nothing here that can fail the check, so run always answers true.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import android.os.Build;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.DiagnoseItem;

/** The device: model, Android version, app package. */
public class DeviceInfoItem extends DiagnoseItem {
    @Override
    protected String name() {
        return "device";
    }

    @Override
    protected boolean run() {
        log("model: " + Build.MANUFACTURER + " " + Build.MODEL);
        log("android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        log("package: " + context.getPackageName());
        return true;
    }
}
