/*
 * Sets one DrawableManager image per side of a text view at its intrinsic size; an id of 0 leaves
 * that side empty and is never looked up.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.widget.TextView;

import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;

/**
 * Puts SDK images, by id (0 for none), around a text.
 */
class DrawableHelper {
    static void setDrawables(TextView view, int left, int top, int right, int bottom) {
        DrawableManager images = DrawableManager.getInstance(view.getContext());
        view.setCompoundDrawablesWithIntrinsicBounds(left == 0 ? null : images.getDrawable(left), top == 0 ? null : images.getDrawable(top),
                right == 0 ? null : images.getDrawable(right), bottom == 0 ? null : images.getDrawable(bottom));
    }
}
