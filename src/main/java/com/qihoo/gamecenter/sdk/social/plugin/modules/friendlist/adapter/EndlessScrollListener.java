/*
 * Scroll listener that passes each scroll state to an ImageListAdapter and asks it to preload
 * around the visible rows whenever scrolling stops. If the last scroll event ended near the
 * bottom, it also calls the subclass's loadMore at that moment.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	protected abstract void loadMore();
	
	private boolean scrolledToEnd = false;
	private ImageListAdapter adapter;
	
	public EndlessScrollListener(ImageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		int threshold = 8;
		scrolledToEnd = false;
		
		// "Near the bottom" means fewer than 8 items below the visible ones. With 100 items and 10
		// visible starting at 83, 100 < 101, so it triggers.
		if (totalItemCount < firstVisibleItem + visibleItemCount + threshold) {
			scrolledToEnd = true;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (this.adapter != null) {
			this.adapter.setScrollState(scrollState);
			if (scrollState == SCROLL_STATE_IDLE) {
				this.adapter.preloadAround(view);
			}

		}
		if (scrolledToEnd && (scrollState == SCROLL_STATE_IDLE)) {
			loadMore();
		}
	}

}
