/*
 * Builds a vertical, centred column of the title and message texts, followed by whatever
 * addButtons adds. Each button reports its fixed answer through the hosting ControllableActivity's
 * execCallback and then finishes that activity, so the first click decides the result.
 */
package com.qihoo.gamecenter.sdk.social.plugin.promptdlg;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ControllableActivity;

/**
 * A two-button prompt: title and message from the "dlg_title" and "dlg_msg" extras, buttons from
 * "dlg_ok" and "dlg_cancel"; the caller gets "true" or "false", then the screen closes.
 */
public class PromptDlgView extends LinearLayout {
    protected final Activity activity;

    public PromptDlgView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addText(intent.getStringExtra("dlg_title"));
        addText(intent.getStringExtra("dlg_msg"));
        // addButtons is overridable and runs inside this constructor, so a subclass's version runs
        // before that subclass's own fields are set; it can rely only on activity, which is
        // assigned above.
        addButtons(intent);
    }

    private void addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        addView(view);
    }

    protected void addButtons(Intent intent) {
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(button(intent.getStringExtra("dlg_cancel"), "取消", "false"));
        buttons.addView(button(intent.getStringExtra("dlg_ok"), "确定", "true"));
        addView(buttons);
    }

    protected Button button(String text, String fallback, final String answer) {
        Button button = new Button(getContext());
        // A missing extra gives null, so the built-in label is used; an empty string is kept as an
        // empty label.
        button.setText(text != null ? text : fallback);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ControllableActivity) activity).execCallback(answer);
                activity.finish();
            }
        });
        return button;
    }
}
