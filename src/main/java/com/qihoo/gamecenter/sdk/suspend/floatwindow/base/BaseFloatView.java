package com.qihoo.gamecenter.sdk.suspend.floatwindow.base;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * A view floating in its own window over the game.
 */
public class BaseFloatView {
    protected Context context;

    public BaseFloatView(Context context) {
        this.context = context;
    }

    /**
     * The view must be attached through this window manager; otherwise removeView throws.
     */
    protected void removeFromWindowManager(View view) {
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
    }
}
