/*
 * Base for friend-list screens hosted in an activity. onCreateControl builds the content through
 * the subclass's createContentView and registers a receiver for the SDK's close action, and
 * onDestroyControl unregisters it. A subclass calls setTitle and then setContentView with a root
 * holding ids 10000071 and 10000073, such as RankViewFactory's root; setContentView fills in the
 * title and the content and shows the root. onCreateControl must run before setContentView, or
 * there is no content to add.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.ActivityHost;

/**
 * A friend-list screen: its content is made when the control is created and put into the root
 * view (title 10000071, content 10000073) by setContentView. The SDK's close broadcast (function
 * 526) calls onClose.
 */
public abstract class BaseControl extends com.qihoo.gamecenter.sdk.login.plugin.BaseControl {
    public final Activity activity;
    public final Intent intent;
    private View content;
    private String title;
    /**
     * Any broadcast matching the close action ends the screen through onClose, which subclasses
     * may override.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            onClose();
        }
    };

    public BaseControl(ActivityHost host, Intent intent) {
        super(host);
        // The host must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) host;
        this.intent = intent;
    }

    protected abstract View createContentView(Context context);

    @Override
    public void onCreateControl(Bundle savedInstanceState) {
        super.onCreateControl(savedInstanceState);
        content = createContentView(activity);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app; each
        // registration here must be matched by exactly one unregistration in onDestroyControl.
        activity.registerReceiver(closeReceiver, new IntentFilter(ContainerActivity.closeAction(activity)),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroyControl() {
        super.onDestroyControl();
        activity.unregisterReceiver(closeReceiver);
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * The title is read only here, so a setTitle call made after this one does not change the
     * shown title; a root that lacks either id makes the lookup return null and the call throws.
     */
    protected void setContentView(View root) {
        ((TextView) root.findViewById(10000071)).setText(title);
        ((ViewGroup) root.findViewById(10000073)).addView(content);
        activity.setContentView(root);
    }

    protected void onRankChanged() {
    }

    protected void onRankReset() {
    }

    protected void onClose() {
        activity.finish();
    }
}
