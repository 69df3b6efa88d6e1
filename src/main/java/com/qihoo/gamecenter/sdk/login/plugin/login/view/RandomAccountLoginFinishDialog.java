/*
 * A vertical layout with the account name and two buttons, bind phone and finish, whose taps go to
 * a FinishListener. It is dismissed by hiding it; release also drops the listener, so later taps
 * do nothing.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown after a random-account login: the account's name, bind phone, or finish.
 */
public class RandomAccountLoginFinishDialog extends LinearLayout {
    public interface FinishListener {
        void onBindPhone();

        void onFinish();
    }

    private final TextView name;
    /**
     * Not final because release clears it; the click handlers read the field on each tap instead
     * of capturing it once.
     */
    private FinishListener listener;

    public RandomAccountLoginFinishDialog(Context context, FinishListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        name = new TextView(context);
        addView(name);
        addView(button("绑定手机", true));
        addView(button("完成", false));
    }

    /**
     * Both buttons share this builder; the bind flag picks which listener method a tap calls.
     */
    private Button button(String text, final boolean bind) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null after release or when none was given, and then taps are ignored.
                if (listener != null) {
                    if (bind) {
                        listener.onBindPhone();
                    } else {
                        listener.onFinish();
                    }
                }
            }
        });
        return button;
    }

    public void setLoginName(String loginName) {
        name.setText("您的账号：" + loginName);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    /** Dismisses the dialog for good: its buttons answer nothing more. */
    public void release() {
        listener = null;
        dismiss();
    }
}
