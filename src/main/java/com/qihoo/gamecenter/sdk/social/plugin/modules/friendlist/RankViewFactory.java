/*
 * Builds the rank board's views in code and gives each an id derived from a base. The friend board
 * uses base 10000000 and GlobalRankViewFactory uses 20000000, so both boards share one layout
 * while their ids stay apart. createRootView makes the frame whose title and content ids
 * BaseControl.setContentView fills; the footer, header, loading and row builders make the parts
 * shown inside it. Callers find the parts by id, so changing an offset here must be matched
 * wherever that id is looked up.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls.OnlineLoadingView;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;

/**
 * The rank board's views with the ids that the board and the friend list look up (10000000 + n).
 * Images: medals 1073741844 to 1073741846, close 1073741847.
 */
public class RankViewFactory {

    /**
     * Holds only static builders; text, footer, image and item are package-private so
     * GlobalRankViewFactory can reuse them with its own ids.
     */
    public static class RankViewFactoryImpl {

        /** Title bar (close 10000072, title 10000071) over the content (10000073). */
        public static View createRootView(Context context) {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            RelativeLayout bar = new RelativeLayout(context);
            ImageView close = new ImageView(context);
            close.setId(10000072);
            // The close icon is a 28 by 28 dp square, converted to pixels by DensityUtil, and sits
            // vertically centred at the bar's start.
            close.setImageDrawable(DrawableManager.getInstance(context).getDrawable(1073741847));
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(DensityUtil.dipToPx(context, 28), DensityUtil.dipToPx(context, 28));
            closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
            bar.addView(close, closeParams);
            TextView title = new TextView(context);
            title.setId(10000071);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            bar.addView(title, titleParams);
            // The bar spans the width at a fixed 40 dp height.
            root.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(context, 40));
            FrameLayout content = new FrameLayout(context);
            content.setId(10000073);
            // A height of 0 with weight 1 lets the content take all the height left below the bar.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return root;
        }

        public static View createFooter(Context context) {
            // With base 10000000 the footer's ids are 10000034 for the tap area, 10000030 for the
            // spinner and 10000033 for the reload text.
            return footer(context, 10000000);
        }

        /** The reset countdown (10000075). */
        public static View createFriendHeader(Context context) {
            return text(context, 10000075);
        }

        public static View createFriendLoading(Context context) {
            return new OnlineLoadingView(context);
        }

        public static View createRankItemView(Context context) {
            // With base 10000000 the row's ids are 10000010 for the rank text, 10000007 to
            // 10000009 for the medals, 10000012 for the avatar, 10000013 for its frame, 10000014
            // for the name and 10000015 for the score, plus 10000070 for the self tag and 10000128
            // for the user panel.
            return item(context, 10000000, 10000070, 10000128);
        }

        /**
         * Returns the package's own TextView typed as View, so callers cast it back to set text on
         * it.
         */
        static View text(Context context, int id) {
            TextView text = new TextView(context);
            text.setId(id);
            text.setGravity(Gravity.CENTER);
            return text;
        }

        /** Tap area (base + 34) with a spinner (base + 30) or a reload text (base + 33). */
        static View footer(Context context, int base) {
            FrameLayout footer = new FrameLayout(context);
            footer.setId(base + 34);
            // The spinner and the reload text overlap in one FrameLayout and both start visible; a
            // caller hides one of them by id.
            ProgressBar loading = new ProgressBar(context);
            loading.setId(base + 30);
            footer.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            TextView reload = new TextView(context);
            reload.setId(base + 33);
            reload.setText("点击加载更多");
            reload.setGravity(Gravity.CENTER);
            // The reload text spans the width at 40 dp, so the tap area is at least that tall.
            footer.addView(reload, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(context, 40)));
            return footer;
        }

        static ImageView image(Context context, int id, int imageId) {
            ImageView image = new ImageView(context);
            image.setId(id);
            // An imageId of 0 leaves the ImageView empty, as for the avatar and its frame, whose
            // images the caller must set.
            if (imageId != 0) {
                image.setImageDrawable(DrawableManager.getInstance(context).getDrawable(imageId));
            }
            return image;
        }

        /**
         * A row: rank (text base + 10, medals base + 7 to 9), avatar (base + 12) in its frame
         * (base + 13), name (base + 14), best score (base + 15), the self tag, and the user panel
         * under it.
         */
        static LinearLayout item(Context context, int base, int selfTagId, int userInfoId) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout rank = new FrameLayout(context);
            rank.addView(text(context, base + 10));
            // medal 0 to 2 maps to ids base + 7 to base + 9 and to images 1073741844 to
            // 1073741846; on the friend board, for example, medal 1 is id 10000008 with image
            // 1073741845. All three start hidden over the rank text until a caller shows one.
            for (int medal = 0; medal < 3; medal++) {
                ImageView image = image(context, base + 7 + medal, 1073741844 + medal);
                image.setVisibility(View.GONE);
                rank.addView(image);
            }
            // One 40 dp size serves both the rank cell and the avatar cell.
            int size = DensityUtil.dipToPx(context, 40);
            row.addView(rank, size, size);
            FrameLayout avatar = new FrameLayout(context);
            avatar.addView(image(context, base + 12, 0));
            avatar.addView(image(context, base + 13, 0));
            row.addView(avatar, size, size);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(context, base + 14));
            texts.addView(text(context, base + 15));
            // A width of 0 with weight 1 gives the name and score column the width left between
            // the avatar and the self tag, which pushes the tag to the end of the row.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView self = (TextView) text(context, selfTagId);
            self.setText("我");
            self.setTextColor(Color.parseColor("#ff7e00"));
            // The self tag starts GONE and shows only when a caller makes it visible.
            self.setVisibility(View.GONE);
            row.addView(self);
            // The row must stay child 0 of item, because GlobalRankViewFactory reaches it with
            // getChildAt(0) to add its status and invite views.
            item.addView(row);
            // The user panel sits below the row and stays hidden until a caller shows it.
            UserInfoView userInfo = new UserInfoView(context);
            userInfo.setId(userInfoId);
            userInfo.setVisibility(View.GONE);
            item.addView(userInfo);
            return item;
        }
    }
}
