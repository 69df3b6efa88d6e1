/*
 * After the base class setup, application startup initializes crash reporting with an app id and
 * starts the push service.
 */
package com.prilalix.a37_inapp;

import android.content.Intent;

import com.belvazo.m360._360Application;
import com.qihoo.pushsdk.PushService;
import com.tencent.bugly.crashreport.CrashReport;

public class MyApplication extends _360Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        startService(new Intent(this, PushService.class));
    }
}
