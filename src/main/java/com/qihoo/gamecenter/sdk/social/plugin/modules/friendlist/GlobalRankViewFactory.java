package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls.OnlineGlobalLoadingView;

/**
 * The global board's views with the ids that the board and the global list look up
 * (20000000 + n).
 */
public class GlobalRankViewFactory {

    public static class GlobalRankViewFactoryImpl {

        public static View createFooter(Context context) {
            // Uses the friend board's footer with base 20000000. That gives ids 20000030, 20000033
            // and 20000034.
            return RankViewFactory.RankViewFactoryImpl.footer(context, 20000000);
        }

        /** The player's own rank line (20000062). */
        public static View createGlobalHeader(Context context) {
            return RankViewFactory.RankViewFactoryImpl.text(context, 20000062);
        }

        public static View createGlobalLoading(Context context) {
            return new OnlineGlobalLoadingView(context);
        }

        /** A friend row plus the friend status (20000063) and the invite button (20000064). */
        public static View createGlobalRankItemView(Context context) {
            LinearLayout item = RankViewFactory.RankViewFactoryImpl.item(context, 20000000, 20000057, 20000126);
            // Child 0 of item() is the horizontal row, and the user panel is child 1.
            LinearLayout row = (LinearLayout) item.getChildAt(0);
            TextView status = (TextView) RankViewFactory.RankViewFactoryImpl.text(context, 20000063);
            status.setText("好友");
            // Both extras start hidden. They are appended after the self tag, at the row's end.
            status.setVisibility(View.GONE);
            row.addView(status);
            Button invite = new Button(context);
            invite.setId(20000064);
            invite.setText("邀请");
            invite.setVisibility(View.GONE);
            row.addView(invite);
            return item;
        }
    }
}
