/*
 * Shows one live icon at a time over the host activity, with an optional marquee of the menu
 * entry's text, and hides each after its own show time on the main thread. Every show first clears
 * what the previous one left, and changes in the icon's visibility are reported to the icon
 * controller.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow.wukong;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.qihoo.gamecenter.sdk.suspend.data.FloatDataManager;
import com.qihoo.gamecenter.sdk.support.horselamp.ui.MarqueeView;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

public class WuKongIconManager {

    /**
     * Distance in dp kept between the icon and the right and bottom screen edges while dragging;
     * the icon view converts it to pixels.
     */
    public static int screenEdgeMargin = 10;
    protected Runnable hideIconRunnable;
    private WuKongIconView iconView;
    private Handler handler;
    private MarqueeView marquee;
    private Activity activity;
    protected Runnable hideMarqueeRunnable;

    private WuKongData.Entry iconInfo;
    private WuKongData.Entry menuInfo;
    private FloatDataManager.IconStateCallback iconController;

    public WuKongIconManager(Activity activity, FloatDataManager.IconStateCallback iconController) {
        this.activity = activity;
        this.iconController = iconController;
        // Main-looper handler, so the delayed hides run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        hideIconRunnable = this::hideIcon;
        hideMarqueeRunnable = this::hideIconMarquee;
    }

    /** Shows the live icon (a tap goes to onClick) and the menu entry's text; each hides after its time. */
    public void showIcon(WuKongData.Entry iconInfo, WuKongData.Entry menuInfo, View.OnClickListener onClick) {
        // What the last show left goes first, so its hide tasks can't remove this icon.
        handler.removeCallbacks(hideIconRunnable);
        handler.removeCallbacks(hideMarqueeRunnable);
        if (iconView != null) {
            hideIcon();
        }
        hideIconMarquee();
        this.iconInfo = iconInfo;
        this.menuInfo = menuInfo;
        iconView = new WuKongIconView(activity, onClick);
        iconController.onIconVisibleChanged(true);
        // A showMillis of zero or less leaves the icon up until the next show or destroy.
        if (iconInfo.showMillis > 0) {
            handler.postDelayed(hideIconRunnable, iconInfo.showMillis);
        }
        // The marquee appears only for a menu entry with non-empty text, and follows the same rule
        // for its own show time.
        if (menuInfo != null && !TextUtils.isEmpty(menuInfo.text)) {
            marquee = new MarqueeView(activity, menuInfo.text);
            if (menuInfo.showMillis > 0) {
                handler.postDelayed(hideMarqueeRunnable, menuInfo.showMillis);
            }
        }
    }

    /**
     * Cancels pending hides first so no task runs on cleared state, removes both views, then drops
     * the activity, entry and controller references.
     */
    public void destroy() {
        LogUtil.log("FloatIconWuKongMgr", "destroy");
        handler.removeCallbacks(hideIconRunnable);
        handler.removeCallbacks(hideMarqueeRunnable);
        hideIcon();
        hideIconMarquee();
        activity = null;
        iconInfo = null;
        menuInfo = null;
        iconController = null;
    }

    protected void hideIcon() {
        if (iconView != null) {
            LogUtil.log("FloatIconWuKongMgr", "hideIcon");
            iconView.removeIconAndSavePosition();
            iconView = null;
        }

        // The controller hears false whenever this runs with a controller set, even when no icon
        // was showing.
        if (iconController != null) {
            iconController.onIconVisibleChanged(false);
        }
    }

    protected void hideIconMarquee() {
        if (marquee != null) {
            LogUtil.log("FloatIconWuKongMgr", "hideIconMarquee");
            marquee.dismiss();
            marquee = null;
        }
    }


}
