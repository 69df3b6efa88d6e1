package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * A list adapter that loads images: told the scroll state, it preloads around what is shown.
 */
public abstract class ImageListAdapter extends BaseAdapter {
    public abstract void setScrollState(int state);

    public abstract void preloadAround(AbsListView view);
}
