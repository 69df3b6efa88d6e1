/*
 * Overrides the hook that PromptDlgView's constructor calls, adding the button straight under the
 * texts rather than in a nested row; a missing label falls back to "确定".
 */
package com.qihoo.gamecenter.sdk.social.plugin.promptdlg;

import android.app.Activity;
import android.content.Intent;

/**
 * A one-button prompt: the button ("dlg_ok") answers "true".
 */
public class OkDlgView extends PromptDlgView {
    public OkDlgView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    protected void addButtons(Intent intent) {
        addView(button(intent.getStringExtra("dlg_ok"), "确定", "true"));
    }
}
