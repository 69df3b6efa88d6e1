/*
 * Shows a finish dialog after a login with a generated account, offering either to bind a phone
 * number or to finish. run stores the host activity and launch intent in fields the inner control
 * reads, sets orientation, drops the title bar and installs the control. onCreateControl builds a
 * centred layout around the dialog and fills in the login name from the intent. Both dialog
 * choices end in finishLogin, which releases the dialog, sends "finished" to the host callback and
 * closes the activity. The bind path reaches it either at once on failure or later, when a
 * broadcast arrives.
 */
package com.qihoo.gamecenter.sdk.login.plugin.layers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.common.account.AccountCache;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.ErrorMessages;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.login.plugin.utils.PluginLog;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.RandomAccountLoginFinishDialog;
import com.qihoopp.qcoinpay.QcoinUtil;

public class RandomAccountLoginLayer implements PluginLayers.PluginLayer {
    private Activity activity;
    private Intent intent;

    private class RandomAccountLoginControl extends BaseControl {
        RandomAccountLoginFinishDialog dialog;

        public RandomAccountLoginControl(ActivityHost host) {
            super(host);
        }

        /**
         * Returns true only when the binding call started without throwing; the caller then waits
         * for the broadcast, and on false it finishes at once. The cached account info must hold
         * at least two entries, each longer than two characters. The text after the first two
         * characters of each entry is passed on, so "ab1234" gives "1234". If either entry is too
         * short, a toast is shown and false is returned.
         */
        private boolean bindPhone() {
            // The same value forms the broadcast action (package name plus this value) that the
            // receiver listens for and is also passed to the binding call.
            String mobileResType = "mg_is_caller";
            String text = "绑定手机号可以找到更多好友，还能用于找回密码哦~";
            String text2 = "绑定手机号需要短信确认，验证码已下发至";
            boolean noerror = false;
            String[] accountInfo = AccountCache.getAccountInfo();
            if (accountInfo != null && accountInfo.length >= 2) {
                String phoneNumberA = null;
                String phoneNumberB = null;
                if (!TextUtils.isEmpty(accountInfo[0]) && accountInfo[0].length() > 2) {
                    phoneNumberA = accountInfo[0].substring(2);
                }
                if (!TextUtils.isEmpty(accountInfo[1]) && accountInfo[1].length() > 2) {
                    phoneNumberB = accountInfo[1].substring(2);
                }
                if (TextUtils.isEmpty(phoneNumberA) || TextUtils.isEmpty(phoneNumberB)) {
                    ToastUtil.show(RandomAccountLoginLayer.this.activity, "登录状态丢失");
                } else {
                    // The receiver unregisters itself when its first broadcast arrives and then
                    // finishes the login. Any throwable there is logged and swallowed, and
                    // finishLogin is skipped if unregistering throws.
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                context.unregisterReceiver(this);
                                RandomAccountLoginControl.this.finishLogin();
                            } catch (Throwable e) {
                                PluginLog.info("", "unregister bind receiver error: ", e);
                                e.printStackTrace();
                            }
                        }
                    };
                    // The receiver is registered before the binding call starts, so a broadcast
                    // sent in response to that call can be received.
                    try {
                        IntentFilter appRegFilter = new IntentFilter(RandomAccountLoginLayer.this.activity.getPackageName() + mobileResType);
                        RandomAccountLoginLayer.this.activity.registerReceiver(receiver, appRegFilter);
                        QcoinUtil.bindPhoneNunmber(RandomAccountLoginLayer.this.activity, UserSession.getAccessToken(), phoneNumberA, phoneNumberB, mobileResType, text, text2, null);
                        noerror = true;
                    } catch (Throwable e) {
                        PluginLog.info("", "call bind phone error: ", e);
                        e.printStackTrace();
                    }
                }
            }
            return noerror;
        }

        /**
         * Releases the dialog before handing "finished" to the host and closing the activity. It
         * relies on onCreateControl having created the dialog.
         */
        private void finishLogin() {
            this.dialog.release();
            ((ControllableActivity) RandomAccountLoginLayer.this.activity).execCallback("finished");
            RandomAccountLoginLayer.this.activity.finish();
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);
            RelativeLayout layout = new RelativeLayout(RandomAccountLoginLayer.this.activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER);
            this.dialog = new RandomAccountLoginFinishDialog(RandomAccountLoginLayer.this.activity, new RandomAccountLoginFinishDialog.FinishListener() {
                @Override
                public void onBindPhone() {
                    // When the network check fails nothing else happens and the dialog stays up.
                    // checkNetwork is passed the not-connected message.
                    if (RequestUtils.checkNetwork((Context) RandomAccountLoginLayer.this.activity, ErrorMessages.getMessage(ErrorMessages.MessageKey.network_not_connected), (String) null)) {
                        // The dialog is released before the bind attempt. If bindPhone returns
                        // false the login finishes straight away; otherwise finishing waits for
                        // the receiver.
                        RandomAccountLoginControl.this.dialog.release();
                        if (!RandomAccountLoginControl.this.bindPhone()) {
                            RandomAccountLoginControl.this.finishLogin();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    RandomAccountLoginControl.this.finishLogin();
                }
            });
            layout.addView(this.dialog);
            RandomAccountLoginLayer.this.activity.setContentView(layout);
            // The login name comes from the "login_name" extra and is set once the dialog is
            // already in the layout.
            this.dialog.setLoginName(RandomAccountLoginLayer.this.intent.getStringExtra("login_name"));
        }

        @Override
        public void onBackPressedControl() {
            // Back only dismisses the dialog. It neither calls finishLogin nor runs the base back
            // handling.
            this.dialog.dismiss();
        }
    }

    @Override
    public void run(ActivityHost host, Intent intent) {
        this.activity = (Activity) host;
        this.intent = intent;
        // getExtras() must be non-null here. The orientation flag defaults to true when absent.
        RequestUtils.setScreenOrientation(this.intent.getExtras().getBoolean("screen_orientation", true), this.activity);
        // The title bar is removed before the control is set, since window features must be
        // requested before any content is added.
        this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any throwable from the cast or the control setup is logged, leaving the host without
        // this control.
        try {
            ((ControllableActivity) this.activity).setActivityControl(new RandomAccountLoginControl((ActivityHost) this.activity));
        } catch (Throwable e) {
            PluginLog.error("", "set control in run error!", e);
            e.printStackTrace();
        }
    }
}
