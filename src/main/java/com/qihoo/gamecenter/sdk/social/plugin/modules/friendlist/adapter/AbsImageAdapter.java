/*
 * Base list adapter whose rows each show one or more item images, with bitmaps cached in memory
 * and missing ones fetched through a BitmapLoader. getView and the idle-scroll preload both go
 * through loadImageAt. It maps an item index to a cache slot, then binds a cached or freshly
 * loaded bitmap directly for a real view, or posts it to the list by row id when there is no view.
 * Loader callbacks are forwarded as handler message 1 to dispatchMessage, which drops results
 * whose slot now holds another key. After release, getView, loadImageAt and dispatchMessage do
 * nothing.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.qihoo.gamecenter.sdk.common.util.BitmapUtil;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.FriendItem;
import com.qihoo.gamecenter.sdk.support.component.image.BitmapLoader;
import com.qihoo.gamecenter.sdk.support.component.image.ImageItem;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("FloatMath")
public abstract class AbsImageAdapter extends ImageListAdapter implements
		BitmapLoader.LoadListener {

	/**
	 * Number of rows that preloadAround fetches past each end of the visible range. It is 7 unless
	 * the four-argument constructor sets another value.
	 */
	private int preloadCount = 7;

	private BitmapCache bitmapCache;
	private BitmapLoader loader = null;

	protected ListView listView = null;
	protected Activity activity = null;
	/**
	 * Flat list of items: row r shows items r*columns through r*columns+columns-1.
	 */
	protected List items = new ArrayList();

	private AsyncTask scrollTask;

	private MessageHandler handler;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	/**
	 * Row count reported to the ListView. It changes only when updateCount runs.
	 */
	protected int count = 0;
	
	/**
	 * Set once by release. From then on getView returns null, and loads and messages are ignored.
	 */
	private boolean released = false;

	public AbsImageAdapter(Activity activity, ListView listView,
			int cacheSize, int preloadCount) {
		// A Handler built with no arguments binds to the looper of the constructing thread, so
		// dispatchMessage binds loaded bitmaps on that thread.
		this.handler = new MessageHandler(this);
		this.preloadCount = preloadCount;
		this.activity = activity;
		setListView(listView);
		
		// initCache starts the loader, and the loader calls getLoaderTag. A subclass's
		// getLoaderTag therefore runs before that subclass's own constructor body has run.
		initCache(cacheSize);
	}
	
	public AbsImageAdapter(Activity activity, ListView listView, int cacheSize) {
		this(activity, listView, cacheSize, 7);
	}

	static class MessageHandler extends Handler {

		private AbsImageAdapter adapter = null;

		public MessageHandler(AbsImageAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {

			adapter.dispatchMessage(msg);

			super.handleMessage(msg);
		}
	}

	/**
	 * Stale preloads, pending loads and queued message-1 results are all dropped before the row
	 * count is recomputed, so no old result binds into the new data.
	 */
	@Override
	public void notifyDataSetChanged() {
		cancelPreload();
		notifyLoader();
		handler.removeMessages(1);
		updateCount();
		super.notifyDataSetChanged();
	}
	
	protected void onViewCreated(View v) {
		
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (released) {
			return null;
		}
		boolean needCreate = true;
		
		View v = convertView;
		if (needCreate) {
			v = createView(activity, position);
			onViewCreated(v);
		}
		
		// Each row view carries its row position as its id. dispatchMessage and postImage find the
		// row again with findViewById.
		v.setId(position);
		
		if (v != null) {
			loadImageAt(v, position);
		}
		
		return v;
	}

	/**
	 * 创建ListView行视图(createView + bindEmpty + bindImage)
	 */
	public abstract View createView(Context context, int position);

	/**
	 * 没有数据时不需要加载图片，调用这个方法绑定Empty
	 */
	public abstract void bindEmpty(int position, View v, int column);

	/**
	 * 绑定图片到ListView行视图
	 */
	public abstract void bindImage(int position, View v, int column,
			Bitmap bitmap, Object data);

	/**
	 * 获取一行有多少列，只有一列时，可以返回1
	 */
	public abstract int getColumnCount();
	
	/**
	 * 指定Loader的标签，可以为名称或ListView指定的ID，用于区别Loader
	 */
	public abstract String getLoaderTag();

	/**
	 * implements ListAdapter
	 */

	@Override
	public int getCount() {
		return count;
	}
	
	public void updateCount() {
		if (items == null) {
			count = 0;
			return;
		}
		
		// Float division lets ceil round a partial last row up: 7 items in 3 columns give
		// ceil(2.33) = 3 rows. Zero columns give 0 rows.
		float columnCount = getColumnCount();
		if (columnCount == 0) {
			count = 0;
			return;
		}
		
		int size = items.size();
		count = size > 0 ? (int) Math.ceil(size / columnCount) : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List getItems() {
		return items;
	}

	@Override
	public void onBitmapLoaded(ImageItem request) {
		// Sent to the handler as message 1. dispatchMessage casts the request back to
		// ViewLoadRequest, the type that loadBitmap creates.
		Message msg = handler.obtainMessage();
		msg.obj = request;
		msg.what = 1;
		msg.sendToTarget();
	}

	@Override
	public void onBitmapFailed(ImageItem request) {

	}
	
	public synchronized void release(boolean clearDisk) {
		// released is set before the cache is nulled, so later getView, loadImageAt and
		// dispatchMessage calls return early instead of reaching a null cache.
		released = true;
		clearAll(clearDisk);
		bitmapCache = null;
		
		if (loader != null) {
			loader.quit();
		}
	}

	public synchronized void clearAll(boolean clearDisk) {
		// clearDisk is passed on as replaceItems' clear flag, so here it decides whether the old
		// list is emptied in place. Afterwards there are no items and the count is 0.
		replaceItems(null, clearDisk);
		cancelPreload();
		notifyLoader();
		handler.removeMessages(1);
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
	}
	
	/**
	 * Returns the item indexes of the visible rows, headers excluded; {-1,-1} means only footers
	 * are visible.
	 */
	private int[] getVisibleRange() {
		if (listView == null) {
			return null;
		}
		int[] range = new int[2];
		int hCount = listView.getHeaderViewsCount();
		range[0] = listView.getFirstVisiblePosition();
		range[1] = listView.getLastVisiblePosition();
		
		range[1] -= hCount;
		if (range[1] >= 0) {
			// Example with one header, two columns and list positions 3 to 6 visible: the rows
			// become 2..5, then the items become 4..11. A first position inside the headers clamps
			// to row 0.
			range[0] = ((range[0] - hCount) >= 0) ? range[0] - hCount : 0;
			// Rows to item indexes: each row holds getColumnCount() items.
			int columns = getColumnCount();
			range[0] = range[0] * columns;
			range[1] = range[1] * columns + columns - 1;
		} else {
			// UI can see is footer only!
			range[0] = -1;
			range[1] = -1;
		}
		return range;
	}

	protected void dispatchMessage(Message msg) {
		if (released) {
			return;
		}
		switch (msg.what) {
		case 1:

			// If the slot for this index now holds a different key, its row was reused for another
			// item while the load ran. The bitmap is then recycled, not cached.
			ViewLoadRequest request = (ViewLoadRequest) msg.obj;

			if (request.data != null) {
				Integer slot = bitmapCache.getSlot(request.position);
				int key = getItemKey(request.data, request.position);
				if ((slot == null) || (key != slot)) {
					if (request.bitmap != null) {
						BitmapUtil.recycle(request.bitmap);
						request.bitmap = null;
					}
					break;
				} 
				if (request.bitmap != null) {
					bitmapCache.putBitmap(key, request.bitmap);
					int position = request.position;
					// request.position is an item index. Dividing it by the column count gives the
					// row, which is also the row view's id.
					int row = position / getColumnCount();
					// ID 即position
					View v = listView.findViewById(row);
					if (v != null) {
						bindImage(row, v, request.column, request.bitmap,
								request.data);
					}
				}
			}
			
		default:
			;
		}
	}

	private void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public void setScrollState(int state) {
		scrollState = state;
		// A fling cancels preloading and pending loads. While it lasts, loadImageAt binds a null
		// bitmap into visible views and starts no load.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			cancelPreload();
			notifyLoader();
		}
	}
	
	protected int getScrollState() {
		return scrollState;
	}

	protected void notifyLoader() {
		if (loader != null) {
			loader.cancelPending();
		}
	}
	
	private void cancelPreload() {
		if (scrollTask != null && !scrollTask.isCancelled()) {
			scrollTask.cancel(true);
		}
	}

	@Override
	public void preloadAround(final AbsListView view) {
		cancelPreload();
		// Runs on an AsyncTask worker. With a null view, loadImageAt posts each bitmap instead of
		// binding it. Example: with visible positions 10..15 and a preloadCount of 7, it loads
		// 10..14, then 15..22 (capped at getCount()-1), then 9 down to 3.
		scrollTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				int first = view.getFirstVisiblePosition();
				int last = view.getLastVisiblePosition();
				
				// 还在表内的数据
				for (int i = first; i < last; i++) {
					if (!isCancelled() ) {
						loadImageAt(null, i);
					}
				}
				
				// 从Last到Last + preloadCount
				for (int i = last; i <= preloadCount + last && i >= 0 && i < getCount(); i++) {
					if (!isCancelled() ) {
						loadImageAt(null, i);
					}
				}
				
				for (int i = first - 1; i >= first - preloadCount && i >= 0; i--) {
					if (!isCancelled() ) {
						loadImageAt(null, i);
					}
				}

				return null;
			}
		}.execute();
	}

	public void setItems(List list) {
		replaceItems(list, true);
	}
	
	/**
	 * With clear set, the old list is cleared in place, which also empties any list the
	 * caller still shares, unless it is the list being set.
	 */
	private void replaceItems(List list, boolean clear) {
		// The list is not cleared when it is also the new list, since that would empty the new
		// data.
		if (items != null && clear && items != list) {
			items.clear();
		}
		items = list;
		updateCount();
	}
	
	public void appendItems(List newItems) {
		if (newItems != null) {
			if (items != null) {
				// New items are appended into the current list object, so a list given earlier to
				// setItems grows as well.
				items.addAll(newItems);
			} else {
				items = newItems;
			}
			updateCount();
		}
	}

	protected void initCache(int cacheSize) {
		// bitmap cache
		bitmapCache = new BitmapCache(cacheSize);
		startLoader();
	}

	protected void startLoader() {
		loader = new BitmapLoader(activity);
		loader.setListener(this);
		// The disk cache folder is named by getLoaderTag, which keeps adapters with different tags
		// apart.
		loader.setCacheDir(activity.getCacheDir() + "/" + getLoaderTag() + "/");
		loader.start();
	}

	protected Object getItemAt(int position) {
		// An index past the end, such as an empty column in the last row, gives null.
		return (position > items.size() - 1) ? null : items.get(position);
	}

	protected synchronized void loadImageAt(View view, int position) {
		if (released) {
			return;
		}
		// A null view means a background preload. Results are then posted through postImage
		// instead of bound, and fling placeholders are skipped.
		boolean posted;
		if (view == null) {
			posted = true;
		} else {
			posted = false;
		}

		int columnCount = getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			int index = position * columnCount + i;
			if (items == null) {
				return;
			}
			Object data = getItemAt(index);
			if (data == null) {
				// view could be visible when user changed orientation, etc
				if (view != null) {
					bindEmpty(position, view, i);
				}
				continue;
			}
			
			// Each slot records the key it last held. A different key means the slot is being
			// reused, and the old bitmap is recycled only if no visible index still maps to that
			// key.
			Integer slot = bitmapCache.getSlot(index);
			
			int key = getItemKey(data, index);
			if (slot == null) {
				bitmapCache.putKey(index, key);
			} else {
				if (key != slot) {
					if (bitmapCache.isRecoverable(getVisibleRange(), slot)) {
						bitmapCache.recycleBitmap(slot);
					}
					bitmapCache.putKey(index, key);
				}
			}

			Bitmap bmp = bitmapCache.getBitmap(key);

			if (bmp != null) {
				if (!posted) {
					bindImage(position, view, i, bmp, data);
				} else {
					postImage(position, i, bmp, data);
				}
			} else {
				// During a fling a visible row gets a null bitmap and no load starts.
				// preloadAround fills the row in once scrolling stops.
				if (getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING && !posted) {
					bindImage(position, view, i, null, data);
				} else {
					Bitmap loadedBmp = loadBitmap(view, index, i, data);
					// The value returned by loadBitmap is cached even when null. In a posted load,
					// a null value is not posted.
					bitmapCache.putBitmap(key, loadedBmp);
					if (!posted) {
						bindImage(position, view, i, loadedBmp, data);
					} else if (loadedBmp != null) {
						postImage(position, i, loadedBmp, data);
					}
				}
			}
		}
	}

	protected Bitmap loadBitmap(View view, int index, int column, Object data) {
		ImageItem request = new ViewLoadRequest(view, index, column, data);
		request = loader.load(request);
		return (request != null) ? request.bitmap : null;
	}

	/**
	 * Key under which an item's bitmap is cached; by default its index.
	 */
	protected int getItemKey(Object data, int position) {
		return position;
	}

	protected void postImage(final int position, final int column,
			final Bitmap bitmap, final Object data) {
		// Runs later on the list's thread. If no view carries the row id by then, nothing is
		// bound.
		listView.post(new Runnable() {
			@Override
			public void run() {
				View v = listView.findViewById(position);
				if (v != null) {
					bindImage(position, v, column, bitmap, data);
				}
			}
		});
	}

	/**
	 * Load request that carries the item index (not the row) and the column, so the result can be
	 * matched back to its slot and its row.
	 */
	protected static class ViewLoadRequest extends ImageItem {

		public View view;
		public Object data;
		public int position = 0;
		public int column;

		public ViewLoadRequest(View view, int position, int column, Object data) {
			this.view = view;
			this.position = position;
			this.data = data;
			this.column = column;
		}

		@Override
		public String getUrl() {
			String key = "";
			// Only FriendItem data supplies a URL. Any other data gives an empty one.
			if (data instanceof FriendItem) {
				FriendItem e = (FriendItem) data;
				key = e.imageUrl;
			}
			return key;
		}

	}

	/**
	 * Two maps: fixed slots record which key each slot last held, and bitmaps are stored by key.
	 * Recycling a bitmap removes only the bitmap entry, never the slot entry.
	 */
	class BitmapCache {

		private int size = 30;

		private Map positionToKey = new HashMap();
		private Map bitmaps = new HashMap(); // maps the keys held in positionToKey
										// to bitmaps.

		public BitmapCache(int size) {
			this.size = size;
		}

		/**
		 * Slots wrap by index modulo size (the cache size the adapter was made with, 100 for the
		 * rank lists), so with 100 slots indexes 1 and 101 share a slot and evict each other's keys.
		 */
		private Integer keyFor(int position) {
			return position % size;
		}

		private synchronized Integer getSlot(int position) {
			return lookupKey(keyFor(position));
		}

		private Integer lookupKey(Integer position) {
			return positionToKey.containsKey(position) ? (Integer) positionToKey
					.get(position) : null;
		}

		public synchronized void putKey(int position, int key) {
			positionToKey.put(keyFor(position), key);
		}

		private synchronized Bitmap getBitmap(Integer key) {
			return bitmaps.containsKey(key) ? (Bitmap) bitmaps.get(key) : null;
		}

		private synchronized void recycleBitmap(Integer key) {
			Bitmap bmp = getBitmap(key);
			if (bmp != null) {
				BitmapUtil.recycle(bmp);
				bitmaps.remove(key);
			}
		}

		public synchronized void putBitmap(Integer key, Bitmap bitmap) {
			bitmaps.put(key, bitmap);
		}
		
		public synchronized boolean isRecoverable(int[] range, Integer key) {
			boolean result = true;
			// if the key still referred in range, do NOT free it.
			if (range != null) {
				for (int i = range[0]; i <= range[1];  i++) {
					Integer slot = getSlot(i);
					if (slot != null && slot.equals(key)) {
						AppLogger.debug("gamehome.AbsImageAdapter", "isRecoverable return false position = " + i);
						result = false;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * Recycles every cached bitmap and forgets every slot assignment. Both maps stay usable
		 * afterwards.
		 */
		public synchronized void clear() {
			recycleAll(bitmaps);
			positionToKey.clear();
		}

		public synchronized void recycleAll(Map bitmaps) {
			for (Iterator iter = bitmaps.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				BitmapUtil.recycle((Bitmap) entry.getValue());
			}
			bitmaps.clear();
		}
	}
}
