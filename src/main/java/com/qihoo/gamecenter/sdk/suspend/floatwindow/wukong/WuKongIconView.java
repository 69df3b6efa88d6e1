/*
 * Puts the live icon in its own application window at the last saved position and lets the user
 * drag it; a touch that barely moves counts as a tap and goes to the click listener. The inner
 * touch listener owns the window layout parameters and keeps the icon inside bounds computed from
 * the screen size at each press. When the icon is removed, its final x and y go to preferences,
 * which the next icon view reads on creation, so the icon reopens where it was left.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow.wukong;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.TraceLog;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.base.BaseFloatView;
import com.qihoo.gamecenter.sdk.suspend.settings.SuspendPrefs;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

public class WuKongIconView extends BaseFloatView {

    private View.OnClickListener clickListener;
    private DragTouchListener touchListener;
    private int iconMargin;
    private View windowView;

    /**
     * The window is removed only once, because windowView is nulled afterwards; the position is
     * still saved on every call.
     */
    void removeIconAndSavePosition() {

        if (windowView != null) {
            removeFromWindowManager(windowView);
            windowView = null;
            LogUtil.log("WuKongIconView", "removeFromWindowManager ok");
        }

        WindowManager.LayoutParams params = touchListener.getLayoutParams();
        int x = params.x;
        int y = params.y;

        SuspendPrefs.setFloatX(context, x);
        SuspendPrefs.setFloatY(context, y);
    }

    protected WuKongIconView() {
        super(null);
    }

    /** The icon in its own window at the saved position, draggable, a tap going to clickListener. */
    WuKongIconView(Context context, View.OnClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        // Converts the dp edge margin to pixels once; the drag bounds use it.
        iconMargin = DensityUtil.dipToPx(context, WuKongIconManager.screenEdgeMargin);
        android.widget.ImageView icon = new android.widget.ImageView(context);
        icon.setImageDrawable(DrawableManager.getInstance(context).getDrawable(1073741848));
        windowView = icon;
        touchListener = new DragTouchListener();
        touchListener.owner = this;
        touchListener.hostView = icon;
        touchListener.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A 48 dp square window. FLAG_NOT_FOCUSABLE keeps key input with the app's other windows
        // while the icon still receives touches.
        int size = DensityUtil.dipToPx(context, 48);
        touchListener.layoutParams = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // arithmetic and the saved position rely on.
        touchListener.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        touchListener.layoutParams.x = SuspendPrefs.getFloatX(context);
        touchListener.layoutParams.y = SuspendPrefs.getFloatY(context);
        icon.setOnTouchListener(touchListener);
        touchListener.windowManager.addView(icon, touchListener.layoutParams);
    }

    protected class DragTouchListener implements

            View.OnTouchListener {


        /**
         * Outer view, read for its click listener, context and margin.
         */
        WuKongIconView owner;
        private View hostView;
        private WindowManager windowManager;
        private WindowManager.LayoutParams layoutParams;
        /**
         * minX and minY are never assigned, so the lower bound stays 0 on both axes.
         */
        private int minY;
        private int minX;
        private int maxY;
        private int maxX;
        /**
         * Finger position minus the window's top-left corner at the press.
         */
        private float downRawOffsetX;
        private float downRawOffsetY;
        /**
         * Summed absolute travel per axis since the press, used to tell a tap from a drag.
         */
        private float totalMoveX;
        private float totalMoveY;
        private float lastRawX;
        private float lastRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final View view = hostView;
            final int what = event.getAction();
            boolean consume = false;
            do {
                if (view == null || windowManager == null
                        || layoutParams == null) {
                    break;
                }

                // Example: with the window at x=100 and the press at rawX=130, the offset is 30. A
                // move to rawX=200 then places the window at x=170, keeping the finger on the same
                // spot of the icon.
                if ((what & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    downRawOffsetX = event.getRawX() - layoutParams.x;
                    downRawOffsetY = event.getRawY() - layoutParams.y;

                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    totalMoveX = 0.0f;
                    totalMoveY = 0.0f;

                    // Bounds are recomputed on each press, so a screen size change since the last
                    // drag is taken into account.
                    updateBounds();
                    TraceLog.debug("WuKongIconView", "mDownLeftX=" + downRawOffsetX + ", mDownTopY="
                            + downRawOffsetY);
                }
                if ((what & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    layoutParams.x = (int) (event.getRawX() - downRawOffsetX);
                    layoutParams.y = (int) (event.getRawY() - downRawOffsetY);
                    clampPosition();
                    TraceLog.debug("WuKongIconView", "mParams.x=" + layoutParams.x + ", mParams.y="
                            + layoutParams.y);
                    if (windowManager != null) {
                        windowManager.updateViewLayout(view, layoutParams);
                    }

                    // Travel adds the absolute size of each step, so moving 6 px right and 6 px
                    // back sums to 12 and no longer counts as a tap.
                    float dx = Math.abs(event.getRawX() - lastRawX);
                    float dy = Math.abs(event.getRawY() - lastRawY);
                    totalMoveX += dx;
                    totalMoveY += dy;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                }

                // A release counts as a tap only when travel stays under 10 px on both axes. For
                // example, steps of 3 and 4 px give 7, so the click listener runs.
                if ((what & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                        && totalMoveX < 10.0f
                        && totalMoveY < 10.0f
                        && owner.clickListener != null) {
                    // click
                    owner.clickListener.onClick(v);
                }

                // The listener reports the event as unconsumed on every path, taps included.
                consume = false;
            } while (false);

            return consume;
        }

        /**
         * Example: a 1080x1920 screen with a 30 px margin gives maxX 1050 and maxY 1890. Without a
         * context the previous bounds stay, which are 0 at first.
         */
        protected void updateBounds() {
            if (owner.context != null) {
                DisplayMetrics dm = owner.context.getResources()
                        .getDisplayMetrics();
                maxX = dm.widthPixels - owner.iconMargin;
                maxY = dm.heightPixels - owner.iconMargin;
            }
        }

        /**
         * Clamps x into minX..maxX and y into minY..maxY. With the bounds above, x=-40 becomes 0
         * and x=1100 becomes 1050.
         */
        protected void clampPosition() {
            WindowManager.LayoutParams p = layoutParams;
            if (p.x < minX) {
                p.x = minX;
            }
            if (p.x > maxX) {
                p.x = maxX;
            }

            if (p.y < minY) {
                p.y = minY;
            }
            if (p.y > maxY) {
                p.y = maxY;
            }
        }

        /**
         * Read by removeIconAndSavePosition to store the last dragged position.
         */
        public WindowManager.LayoutParams getLayoutParams() {
            return layoutParams;
        }


    }


}
