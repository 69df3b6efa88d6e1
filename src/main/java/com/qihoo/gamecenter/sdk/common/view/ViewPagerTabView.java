/*
 * A vertical layout with a strip of equal-width title views over a frame of content views, of
 * which only the selected one is visible. addTab only collects tabs; build places them and wires
 * each title's tap to selectTab. selectTab hides the old content, shows the new one and tells the
 * listener. The selected index is state shared by build and selectTab.
 */
package com.qihoo.gamecenter.sdk.common.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs: a strip of titles over the selected tab's content; a title tap selects its tab.
 */
public class ViewPagerTabView extends LinearLayout {

    public static class Tab {
        public final View titleView;
        public final View contentView;

        public Tab(View titleView, View contentView) {
            this.titleView = titleView;
            this.contentView = contentView;
        }
    }

    public interface TabListener {
        void onTabSelected(int position, Tab tab);

        void onTabUnselected(int position, Tab tab);
    }

    private final List<Tab> tabs = new ArrayList<Tab>();
    private final TabListener listener;
    private final LinearLayout strip;
    private final FrameLayout pages;
    /**
     * Index into tabs of the visible content. The constructor sets it before any tab exists, so it
     * must be a valid index by the time build or selectTab reads it.
     */
    private int selected;

    public ViewPagerTabView(Context context, int selected, TabListener listener) {
        super(context);
        this.selected = selected;
        this.listener = listener;
        setOrientation(VERTICAL);
        strip = new LinearLayout(context);
        pages = new FrameLayout(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Height 0 with weight 1 lets the content frame take all the height left under the strip.
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Tabs added after build stay in the list but get no title in the strip and no content in the
     * frame.
     */
    public void addTab(Tab tab) {
        tabs.add(tab);
    }

    public Tab getTab(int position) {
        return tabs.get(position);
    }

    /** Puts the added tabs in place, the selected one showing. */
    public void build() {
        for (int i = 0; i < tabs.size(); i++) {
            // Copied to a final local so that each click listener captures its own index.
            final int position = i;
            Tab tab = tabs.get(i);
            tab.titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            // Width 0 and weight 1 give every title an equal share of the strip's width.
            strip.addView(tab.titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            pages.addView(tab.contentView);
            tab.contentView.setVisibility(i == selected ? VISIBLE : GONE);
        }
    }

    public void selectTab(int position) {
        // Hiding the old content first does no harm when position equals selected, since the
        // content is shown again below.
        Tab old = tabs.get(selected);
        old.contentView.setVisibility(GONE);
        // Re-selecting the current tab skips onTabUnselected but still calls onTabSelected.
        if (position != selected) {
            listener.onTabUnselected(selected, old);
        }
        selected = position;
        tabs.get(position).contentView.setVisibility(VISIBLE);
        listener.onTabSelected(position, tabs.get(position));
    }
}
