/*
 * Adds a single-line text view straight to the window manager as an application-type overlay
 * across the top, white text on translucent black. The constructor shows it at once, and it stays
 * until dismiss removes that same view.
 */
package com.qihoo.gamecenter.sdk.support.horselamp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A line of scrolling text floating at the top of the screen.
 */
public class MarqueeView {
    private final WindowManager windowManager;
    private final TextView text;

    public MarqueeView(Context context, String message) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        text = new TextView(context);
        text.setText(message);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee only scrolls while its view is selected, so this starts the scrolling without
        // giving the view focus.
        text.setSelected(true);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // Not focusable and not touchable, so key and touch input pass through to the window
        // beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(text, params);
    }

    public void dismiss() {
        windowManager.removeView(text);
    }
}
