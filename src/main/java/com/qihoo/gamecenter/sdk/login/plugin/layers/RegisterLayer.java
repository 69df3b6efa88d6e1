/*
 * Shows the rapid registration form in a plugin activity. run stores the host and intent, sets
 * orientation from the intent and installs the control. The control's onCreateControl then builds
 * the form from those fields and sets it as content inside a centred scroll view. Back presses go
 * to the form first and fall back to the base handling.
 */
package com.qihoo.gamecenter.sdk.login.plugin.layers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.login.plugin.utils.PluginLog;
import com.qihoo.gamecenter.sdk.login.plugin.register.rapid.RegisterMainLayout;

public class RegisterLayer implements PluginLayers.PluginLayer {
    private Activity activity;
    private Intent intent;
    /**
     * Built in createRegisterLayout during onCreateControl and read by the back handling; it is
     * null until then.
     */
    private RegisterMainLayout registerLayout;

    private class RegisterControl extends BaseControl {
        public RegisterControl(ActivityHost host) {
            super(host);
        }

        @Override
        public void onPauseControl() {
            super.onPauseControl();
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);
            // The form must exist before showRegisterLayout adds it to the scroll view.
            RegisterLayer.this.createRegisterLayout();
            RegisterLayer.this.showRegisterLayout();
        }

        @Override
        public void onBackPressedControl() {
            // Base handling runs only when the form declines the back press.
            if (!RegisterLayer.this.registerLayout.handleBackPressed()) {
                super.onBackPressedControl();
            }
        }

        @Override
        public void onDestroyControl() {
            super.onDestroyControl();
        }
    }

    @Override
    public void run(ActivityHost host, Intent intent) {
        this.activity = (Activity) host;
        this.intent = intent;
        // Requires non-null extras. The orientation flag defaults to true when absent.
        RequestUtils.setScreenOrientation(this.intent.getExtras().getBoolean("screen_orientation", true), this.activity);
        // If the host is not a ControllableActivity the cast throws; the error is logged and no
        // control is set.
        try {
            ((ControllableActivity) this.activity).setActivityControl(new RegisterControl((ActivityHost) this.activity));
        } catch (Exception e) {
            PluginLog.error("Register", "set control in run error!", e);
        }
    }

    private void createRegisterLayout() {
        this.registerLayout = new RegisterMainLayout(this.activity, this.intent);
    }

    private void showRegisterLayout() {
        // The scroll view wraps its content, so a form taller than the screen can still scroll
        // inside the centred 320 dp column.
        ScrollView mScrollView = new ScrollView(this.activity);
        mScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(this.registerLayout);
        // 320 dp wide, wrapping its height, centred.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtil.dipToPx(this.activity, 320.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        this.activity.setContentView(mScrollView, lp);
    }
}
