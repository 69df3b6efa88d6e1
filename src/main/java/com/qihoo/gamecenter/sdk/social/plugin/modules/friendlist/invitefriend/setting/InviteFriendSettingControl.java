/*
 * Shows one check box for whether other players may invite the user, ticked from the
 * "invite_enabled" extra or ticked when that extra is absent. A click hands the box's new state to
 * PrivacySetter, which syncs it off the main thread. When the reply arrives back on the main
 * thread, it goes to the host's execCallback and the screen finishes.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.invitefriend.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.task.TaskCallback;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.setting.PrivacySetter;

import java.util.Collections;

/**
 * The invite switch: whether other players may invite the user. A change is saved as the
 * privacy field "invite" ("1" or "0"), and the server's reply answers the caller.
 */
class InviteFriendSettingControl extends BaseControl {
    private final Activity activity;
    private final Intent intent;

    InviteFriendSettingControl(ActivityHost host, Intent intent) {
        super(host);
        // The casts here and in onResult require the host to be both an Activity and a
        // ControllableActivity.
        this.activity = (Activity) host;
        this.intent = intent;
    }

    @Override
    public void onCreateControl(Bundle savedInstanceState) {
        final CheckBox allow = new CheckBox(activity);
        allow.setText("允许其他玩家邀请我成为好友");
        allow.setChecked(intent.getBooleanExtra("invite_enabled", true));
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so that a second click cannot start another sync
                // while the first is pending; it is never re-enabled because the reply finishes
                // the screen.
                allow.setEnabled(false);
                new PrivacySetter(new TaskCallback() {
                    @Override
                    public void onResult(String result, Context context) {
                        ((ControllableActivity) activity).execCallback(result);
                        activity.finish();
                    }
                }).sync(activity, Collections.singletonMap("invite", allow.isChecked() ? "1" : "0"));
            }
        });
        activity.setContentView(allow);
    }
}
