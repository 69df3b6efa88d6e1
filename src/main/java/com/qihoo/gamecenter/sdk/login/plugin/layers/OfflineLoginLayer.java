/*
 * Runs an offline login inside a host activity. run stores the launch intent and installs a
 * control on the host. The control's onCreateControl posts result delivery to the current thread's
 * message queue. The result is either an offline-mode login message, which also switches the user
 * session into offline mode, or an error JSON when the intent carries function code 258. In both
 * cases the host callback receives the message and the activity finishes.
 */
package com.qihoo.gamecenter.sdk.login.plugin.layers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.login.plugin.utils.PluginLog;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

public class OfflineLoginLayer implements PluginLayers.PluginLayer {
    /**
     * Set by run before the control is installed and read later by deliverResult, so a null intent
     * is handled as the default offline-login case.
     */
    private Intent launchIntent = null;

    private class OfflineLoginControl extends BaseControl {
        Activity activity;

        public OfflineLoginControl(ActivityHost host) {
            super(host);
            this.activity = (Activity) host;
        }

        private void deliverResult() {
            boolean isDeliverOfflineLoginEvent = true;
            String loginEventMessage = "{\"data\":{\"mode\":\"offline\", \"state\":\"test_state111\",\"access_token\":\"\"},\"errno\":1}";
            // Only function code 258 is refused. A missing extra yields -1, which falls through to
            // the offline login message.
            if (OfflineLoginLayer.this.launchIntent != null && 258 == OfflineLoginLayer.this.launchIntent.getIntExtra("function_code", -1)) {
                loginEventMessage = RequestUtils.makeErrorJson(0, "not support in offline mode");
                isDeliverOfflineLoginEvent = false;
            }
            // Offline mode is switched on only when the offline login message is the one
            // delivered, never in the error case.
            if (isDeliverOfflineLoginEvent) {
                UserSession.setOfflineMode(true);
            }
            ((ControllableActivity) this.activity).execCallback(loginEventMessage);
            // Finishing after the callback closes the host only once the result has been handed
            // over.
            this.activity.finish();
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            PluginLog.info("Plugin.OfflineLoginControl", "onCreateControl Entry!");
            super.onCreateControl(savedInstanceState);
            // A zero delay still runs deliverResult after onCreateControl returns, on a later pass
            // of the current thread's message loop, not inside the creation call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OfflineLoginControl.this.deliverResult();
                }
            }, 0);
        }
    }

    @Override
    public void run(ActivityHost host, Intent intent) {
        this.launchIntent = intent;
        PluginLog.info("Plugin.OfflineLoginLayer", "run entry!");
        Activity activity = (Activity) host;
        // If the host is not a ControllableActivity, the cast throws here. The error is logged, no
        // control is set, and so no result is ever delivered.
        try {
            ((ControllableActivity) activity).setActivityControl(new OfflineLoginControl((ActivityHost) activity));
        } catch (Exception e) {
            PluginLog.error("Plugin.OfflineLoginLayer", "set control in run error!", e);
        }
    }
}
