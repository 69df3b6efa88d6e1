/*
 * Hosts the real-name registration screen in a plugin activity. run first checks that the session
 * holds an access token and that the network is up; if either fails it shows a toast and finishes
 * the activity. Otherwise it sets orientation and window features and installs the control through
 * reflection. The control builds a centred root holding a scroll view around a fixed-width main
 * layout and lets that layout handle back presses first. On destroy it reports to the host
 * callback unless the intent marks the call as internal. Trace logs bracket the call with the
 * intent's function code.
 */
package com.qihoo.gamecenter.sdk.login.plugin.layers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.utils.TraceLog;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.social.plugin.ErrorMessages;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.PluginLog;
import com.qihoo.gamecenter.sdk.login.plugin.register.realname.RealNameRegisterMainLayout;

public class RealNameRegisterLayer implements PluginLayers.PluginLayer {
    private Activity activity;
    private Intent intent;
    /**
     * Extras of the launch intent, read once in run for the orientation flag.
     */
    private Bundle mExtras;
    /**
     * Assigned in onCreateControl and read by onBackPressedControl.
     */
    private RealNameRegisterMainLayout mainLayout;
    private LinearLayout rootLayout;
    private boolean screenOrientation;

    private class RealNameRegisterControl extends BaseControl {
        public RealNameRegisterControl(ActivityHost host) {
            super(host);
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);
            RealNameRegisterLayer.this.rootLayout = new LinearLayout(RealNameRegisterLayer.this.activity);
            RealNameRegisterLayer.this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RealNameRegisterLayer.this.rootLayout.setGravity(Gravity.CENTER);
            RealNameRegisterLayer.this.activity.setContentView(RealNameRegisterLayer.this.rootLayout);
            // The main layout is 280 dp wide, converted to pixels for the current density, and its
            // height wraps its content.
            LinearLayout.LayoutParams keyParam = new LinearLayout.LayoutParams(DensityUtil.dipToPx(RealNameRegisterLayer.this.activity, 280.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
            RealNameRegisterLayer.this.mainLayout = new RealNameRegisterMainLayout(RealNameRegisterLayer.this.activity, RealNameRegisterLayer.this.intent);
            RealNameRegisterLayer.this.mainLayout.setLayoutParams(keyParam);
            ScrollView mScrollView = new ScrollView(RealNameRegisterLayer.this.activity);
            mScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The scroll view wraps its content in both directions, so the root's centre gravity
            // keeps the form centred while tall content can still scroll.
            mScrollView.addView(RealNameRegisterLayer.this.mainLayout);
            RealNameRegisterLayer.this.rootLayout.addView(mScrollView);
            // Keeps the keyboard hidden at start and resizes the window when it opens, so the
            // scroll view can bring focused fields into view.
            RealNameRegisterLayer.this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        public void onBackPressedControl() {
            // The main layout gets the back press first. The base handling runs only when it
            // returns false.
            if (!RealNameRegisterLayer.this.mainLayout.handleBackPressed()) {
                super.onBackPressedControl();
            }
        }

        @Override
        public void onPauseControl() {
            super.onPauseControl();
        }

        @Override
        public void onDestroyControl() {
            super.onDestroyControl();
            // For an internal invoke nothing is reported and the activity is not finished here.
            // Otherwise the host callback receives null and the activity finishes.
            if (!RealNameRegisterLayer.this.intent.getBooleanExtra("is_internal_invoke", false)) {
                ((ControllableActivity) RealNameRegisterLayer.this.activity).execCallback(null);
                RealNameRegisterLayer.this.activity.finish();
            }
            // Closes the trace pair opened in run, using the same function code, which defaults to
            // -1.
            TraceLog.trace("TRACE_ACCOUNT", "实名注册接口结束<<<FUNCTION_CODE=" + RealNameRegisterLayer.this.intent.getIntExtra("function_code", -1));
        }

        @Override
        public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
            super.onActivityResultControl(requestCode, resultCode, data);
        }
    }

    @Override
    public void run(ActivityHost host, Intent intent) {
        // Logged before any check, so every entry is traced even when run then finishes early.
        TraceLog.trace("TRACE_ACCOUNT", "实名注册接口开始>>>FUNCTION_CODE=" + intent.getIntExtra("function_code", -1));
        this.activity = (Activity) host;
        this.intent = intent;
        this.mExtras = this.intent.getExtras();
        // An empty or missing token ends the flow with a sign-in toast, before any window setup or
        // control is installed.
        if (TextUtils.isEmpty(UserSession.getAccessToken())) {
            ToastUtil.show(this.activity, "请登录后使用此功能", Toast.LENGTH_SHORT, Gravity.BOTTOM);
            this.activity.finish();
        } else if (!RequestUtils.isNetworkAvailable(this.activity)) {
            ToastUtil.show(this.activity, ErrorMessages.getMessage(ErrorMessages.MessageKey.network_not_connected), Toast.LENGTH_SHORT, Gravity.BOTTOM);
            this.activity.finish();
        } else {
            this.screenOrientation = this.mExtras.getBoolean("screen_orientation", true);
            RequestUtils.setScreenOrientation(this.screenOrientation, this.activity);
            // Both window features are requested before the control sets content, as window
            // features must be.
            this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.activity.getWindow().requestFeature(Window.FEATURE_PROGRESS);
            try {
                // The control is installed by reflecting on setActivityControl declared on the
                // host's own class. getDeclaredMethod searches only that class, not its
                // superclasses. Any failure, including a missing method, is logged and leaves no
                // control installed.
                this.activity.getClass().getDeclaredMethod("setActivityControl", ActivityHost.class).invoke(this.activity, new RealNameRegisterControl(host));
            } catch (Exception e) {
                PluginLog.error("RealNameRegister", "set control in run error!", e);
            }
        }
    }
}
