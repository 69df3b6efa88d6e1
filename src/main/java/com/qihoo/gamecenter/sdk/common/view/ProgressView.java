/*
 * A vertical, centered layout holding a spinner above a white text tip; show and hide toggle the
 * whole overlay.
 */
package com.qihoo.gamecenter.sdk.common.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading overlay: a spinner and a tip.
 */
public class ProgressView extends LinearLayout {
    /**
     * Set through setViewTips and empty until then, so the spinner shows alone.
     */
    private final TextView tips;

    public ProgressView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        tips = new TextView(context);
        tips.setTextColor(Color.WHITE);
        addView(tips);
    }

    public void setViewTips(String text) {
        tips.setText(text);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in its parent's layout.
        setVisibility(View.GONE);
    }
}
