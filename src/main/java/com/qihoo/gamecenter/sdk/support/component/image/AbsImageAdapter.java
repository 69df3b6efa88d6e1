/*
 * Shows a flat item list as a grid of list rows, each row holding getColumnCount() items, and
 * fills each cell with a bitmap. bindRow maps a row to its item positions and checks a
 * BitmapCache, which ties position slots to item keys and item keys to bitmaps. It asks a
 * BitmapLoader for any missing image. Loaded bitmaps come back through onBitmapLoaded and are
 * posted to MessageHandler. dispatchMessage applies them only if the slot still belongs to the
 * same item. Subclasses supply the row views, the placeholder and cell binding, the column count
 * and the disk cache folder name.
 */
package com.qihoo.gamecenter.sdk.support.component.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.qihoo.gamecenter.sdk.common.util.BitmapUtil;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("FloatMath")
public abstract class AbsImageAdapter
		extends BaseAdapter
		implements BitmapLoader.LoadListener {
	
	private int columnCount = 7;

	/**
	 * Task
	 */
	private BitmapLoader loader = null;

	/**
	 * UI
	 */
	protected ListView listView = null;
	protected Activity activity = null;
	protected List items = new ArrayList();
    private int loadMode = 0;
    protected int count = 0;
	
	private AsyncTask loadTask;
	private BitmapCache cache;
	private boolean released = false;
	/**
	 * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
	 * that constructs the adapter.
	 */
	private MessageHandler handler = new MessageHandler(this);

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public AbsImageAdapter(
			Activity activity, 
			ListView listView, 
			int cacheSize) {
		this(activity, listView, cacheSize, 7);
	}
	
	public AbsImageAdapter(
			Activity activity, 
			ListView listView, 
			int cacheSize, 
			int columnCount) {
		this.columnCount = columnCount;
		this.activity = activity;
		this.setListView(listView);
		initCache(cacheSize);
	}
	
	/**
	 * handle msg
	 * @param msg
	 */
	protected void dispatchMessage(Message msg) {
		if (released) {
			return;
		} else {
			// Only what 1, the loaded-bitmap message from onBitmapLoaded, is handled; its object
			// is the RowImageItem built in loadBitmapFor.
			switch (msg.what) {
			case 1:
				RowImageItem info = (RowImageItem) msg.obj;
				if (info.item != null) {
					Integer boundPosition = cache.findPosition(info.position);
					int itemKey = getItemKey(info.item, info.position);
					// The slot for this position must still hold this item's key, or the cell was
					// rebound to another item while loading. Example: with 30 slots, positions 5
					// and 35 share slot 5, so a late result for 5 that arrives after 35 was bound
					// is recycled instead of shown.
					if (boundPosition != null
							&& itemKey == boundPosition.intValue()) {
						if (info.bitmap != null) {
							cache.putBitmap(itemKey, info.bitmap);
							int row = info.position / getColumnCount();
							// Rows are found by view id because getView sets each row view's id to
							// its row number.
							View convertView = listView.findViewById(row);
							if (convertView != null) {
								bindView(row, convertView, info.column,
										info.bitmap, info.item);
							}
						}
					} else {
						if (info.bitmap != null) {
							BitmapUtil.recycle(info.bitmap);
							info.bitmap = null;
						}
					}
				}
				break;
			}
		}
	}

	private void setListView(ListView listView) {
		this.listView = listView;
	}

    @Override
    public void notifyDataSetChanged() {
		// Queued loads and undelivered results are dropped first, so bitmaps for old positions
		// cannot land on the new data. count is then refreshed before the base class notifies
		// observers, so getCount is already correct.
		cancelTask();
		cancelLoads();
		handler.removeMessages(1);
        updateCount();
		super.notifyDataSetChanged();
    }

	protected void onViewCreated(View view) {}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if (!released) {
			// 浮动 方式 需要用 position
			convertView = createView(activity, position);
			onViewCreated(convertView);
			convertView.setId(position);
			if (convertView != null) {
				bindRow(convertView, position);
			}
			return convertView;
		}
		return null;
    }

	@Override
	public int getCount() {
		return count;
	}
	
	public void updateCount() {
		if (items == null) {
			count = 0;
		} else {
			// Held as a float so the division below is not integer division. Example: 15 items in
			// 7 columns gives ceil(15/7.0) = ceil(2.14) = 3 rows, the last with one item.
			float columns = getColumnCount();
			if (columns == 0) {
				count = 0;
			} else {
				count = items.size() > 0 ?
				        (int) Math.ceil(items.size() / columns) : 0;
			}
		}
	}
	
	@Override
	public void onBitmapLoaded(ImageItem item) {
		// Relays the loaded item as message 1 through handler, so dispatchMessage applies it on
		// the handler's thread and can check the slot first.
		Message msg = handler.obtainMessage();
		msg.obj = item;
		msg.what = 1;
		msg.sendToTarget();
	}

	@Override
	public void onBitmapFailed(ImageItem item) {}
	
	public synchronized void release(boolean bumpVersion) {
		released = true;
		reset(bumpVersion);
		cache = null;
		if (loader != null) {
			loader.quit();
		}
	}
	
	public synchronized void reset(boolean bumpVersion) {
		// bumpVersion is passed as the clear flag, so when it is true the old list is also emptied
		// in place.
		replaceItems(null, bumpVersion);
		cancelTask();
		cancelLoads();
		handler.removeMessages(1);
		if (cache != null) {
			cache.clear();
		}
	}
	
	/**
	 * 可见区
	 * @return
	 */
	private int[] getVisibleRange() {
		if (listView == null) {
			return null;
		}
		// Returns item positions, not rows: header views are subtracted, then the row range is
		// widened by the column count. Example: one header, rows 1 to 4 visible and 7 columns
		// gives rows 0 to 3, which become items 0 to 27. If only headers are visible, both ends
		// are -1.
		int[] range = new int[2];
		int hCount = listView.getHeaderViewsCount();
		range[0] = listView.getFirstVisiblePosition();
		range[1] = listView.getLastVisiblePosition();
		range[1] = range[1] - hCount;
		if (range[1] < 0) {
			range[0] = -1;
			range[1] = -1;
		} else {
			range[0] = range[0] - hCount >= 0 ? range[0] - hCount : 0;
			// Rows to item positions: each row holds getColumnCount() items.
			int cols = getColumnCount();
			range[0] = range[0] * cols;
			range[1] = range[1] * cols + cols - 1;
		}
		return range;
	}
	
    protected int getLoadMode() {
		return loadMode;
	}

	protected void cancelLoads() {
		if (loader != null) {
			loader.cancelPending();
		}
	}
	
	private void cancelTask() {
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
	}
	
	public void setItems(List list) {
		replaceItems(list, true);
	}
	
	private void replaceItems(List list, boolean clear) {
		// With clear set, the old list is emptied in place, which also empties a list the caller
		// still holds, unless it is the list being set.
		if (this.items != null && clear && this.items != list) {
			this.items.clear();
		}
		this.items = list;
		updateCount();
	}
	
	public void appendItems(List newItems) {
		// A null list is ignored. When no list is held, newItems itself becomes the backing list,
		// so later appends also grow the caller's list.
		if (newItems != null) {
			if (this.items != null) {
				items.addAll(newItems);
			} else {
				items = newItems;
			}
			updateCount();
		}
	}
	
	protected void initCache(int cacheSize) {
		cache = new BitmapCache(cacheSize);
		startLoader();
	}
	
	protected void startLoader() {
		loader = new BitmapLoader(activity);
		loader.setListener(this);
		loader.setCacheDir(getCacheDirName());
		loader.start();
	}
	
	protected Object getItemAt(int position) {
		if (position > items.size() - 1) {
			return null;
		} else {
			return items.get(position);
		}
	}
	
	protected synchronized void bindRow(View convertView, int position) {
		if (released) {
			return;
		}
		int colCount = getColumnCount();
		// bindXXX(i) is the ith column of row.
		for (int i = 0; i < colCount; ++i) {
			int realPosition = position * colCount + i;
			if (items == null) {
				// items have been released, nothing to bind.
				return;
			}
			Object item = getItemAt(realPosition);

			if (item == null) {
				if (convertView != null) {
					bindPlaceholder(position, convertView, i);
				}
				continue;
			} else {
				// The cache records which item key owns the slot of this position. A different key
				// means the slot is being taken over, and the old key's bitmap is recycled only if
				// no visible position's slot is still bound to it.
				Integer boundPosition =
					cache.findPosition(realPosition);
				int itemKey = getItemKey(item, realPosition);
				if (boundPosition == null) {
					cache.put(realPosition, itemKey);
				} else {
					if (itemKey != boundPosition.intValue()) {
						if (cache.canRecycle(getVisibleRange(),
								boundPosition)) {
							cache.evictBitmap(boundPosition);
						}
						cache.put(realPosition, itemKey);
					}
				}

				Bitmap bitmap = cache.getBitmap(itemKey);
				if (bitmap != null) {
					if (convertView == null) {
						postBitmap(position, i, bitmap, item);
					} else {
						bindView(position, convertView, i, bitmap, item);
					}
				} else {
					// bitmap is not in cache.
					int loadMode = getLoadMode();
					if (loadMode == 2 && convertView != null) {
						bindView(position, convertView, i, null, item);
					} else {
						// The base loadBitmapFor yields null because BitmapLoader.load only queues
						// the request. The cell is therefore bound empty now and filled later
						// through onBitmapLoaded and dispatchMessage.
						bitmap = loadBitmapFor(convertView, realPosition, i, item);
						// put back the loaded bitmap, whatever it is(null or weird
						// image).
						cache.putBitmap(itemKey, bitmap);

						if (convertView != null) {
							bindView(position, convertView, i, bitmap, item);
						} else if (bitmap != null) {
							postBitmap(position, i, bitmap, item);
						}
					}
				}
			}
		}
	}
	
	protected Bitmap loadBitmapFor(View convertView, int realPosition, int i, Object item) {
    	ImageItem load = loader.load(new RowImageItem(convertView,
				realPosition, i, item));
		if (load != null && load.bitmap != null) {
			return load.bitmap;
		} else {
			return null;
		}
	}
	
	/**
	 * The default key is the position itself. A subclass can return a key tied to the item, so the
	 * cache notices when a position shows a different item.
	 */
	protected int getItemKey(Object item, int position) {
		return position;
	}
	
	protected void postBitmap(final int row, final int col, final Bitmap bitmap,
			final Object item) {
		listView.post(new Runnable() {
			public void run() {
				View v = listView.findViewById(row);
				if (v != null) {
					bindView(row, v, col, bitmap, item);
				}
			}
		});
	}
	
	/**
	 * 所有抽象方法都在这里
	 * 
	 * 每一行的view
	 */
	public abstract View createView(Context context, int i);
	
	/**
	 * 占位图
	 */
	public abstract void bindPlaceholder(int row, View convertView, int col);
	
	/**
	 * 图片下载完成后view的回调
	 */
	public abstract void bindView(
			int row, 
			View convertView, 
			int col, 
			Bitmap bitmap, 
			Object item);
	
	/**
	 * 返回列数
	 */
	public abstract int getColumnCount();
    
    /**
     * 缓存文件夹名称
     */
    public abstract String getCacheDirName();
	
	/**
	 * 
	 * Handler
	 *
	 */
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
	 * 
	 * BitmapCache
	 * 
	 * 循环 判断
	 *
	 */
	class BitmapCache {
		private Map slotToPosition = new HashMap();
		/**
		 * Maps item key to bitmap. A null value is stored when a load starts, so getBitmap returns
		 * null both for missing keys and for loads in progress.
		 */
		private Map slotToBitmap = new HashMap();
		private int slotCount = 30;

		public BitmapCache(int size) {
			this.slotCount = size;
		}

		private Integer toSlot(int position) {
			// Example: with 30 slots, positions 5, 35 and 65 all fall in slot 5. slotCount must
			// not be zero, or this throws ArithmeticException.
			return position % slotCount;
		}

		private Integer findPosition(int position) {
			return getPosition(toSlot(position));
		}

		private Integer getPosition(Integer integer) {
			return (Integer) (slotToPosition.containsKey(integer) ? slotToPosition
					.get(integer) : null);
		}

		public synchronized void put(int pos, int key) {
			slotToPosition.put(toSlot(pos), key);
		}

		private Bitmap getBitmap(Integer key) {
			return (Bitmap) (slotToBitmap.containsKey(key) ? slotToBitmap
					.get(key) : null);
		}

		// remove object reference and recycle the bitmap.
		private void evictBitmap(Integer slot) {
			// The argument is looked up in slotToBitmap, which is keyed by item key; bindRow
			// passes the key previously bound to the slot.
			Bitmap bitmap = getBitmap(slot);
			if (bitmap != null) {
				BitmapUtil.recycle(bitmap);
				slotToBitmap.remove(slot);
			}
		}

		public synchronized void putBitmap(Integer key, Bitmap bitmap) {
			slotToBitmap.put(key, bitmap);
		}

		public synchronized boolean canRecycle(int[] range, Integer slot){
			boolean result = true;
			if(range != null){
				//check only within visible range.
				final int rangeend = range[1];
				for(int i = range[0]; i <= rangeend; ++i){
					Integer integer = findPosition(i);
					if(integer != null && integer.equals(slot)){
						//keep it if it is visible in the list.
						result = false;
						LogUtil.log("gamehome.AbsImageAdapter", "isRecoverable return false position = " + i);
						break;
					}
				}
			}
			
			return result;
		}

		public synchronized void clear() {
			recycleAll(slotToBitmap);
			slotToPosition.clear();
		}

		public synchronized void recycleAll(Map cache) {
			for (Object entry : cache.entrySet()) {
				Bitmap bitmap = (Bitmap) ((Map.Entry) entry).getValue();
				BitmapUtil.recycle(bitmap);
			}
			cache.clear();
		}
	}
	
	/**
	 * 
	 * RowImageItem
	 *
	 */
	protected static class RowImageItem extends ImageItem {
		public View view;
		public int position = 0;
		public Object item;
		public int column;
		public RowImageItem(View view, int position, int column, Object item) {
			this.view = view; 
			this.position = position;
			this.item = item;
			this.column = column;
		}
		
		@Override
		public String getUrl() {
			// Items that are not ImageInfo yield an empty URL, which BitmapLoader.load rejects, so
			// they are never loaded.
			if (item instanceof ImageInfo) {
				return ((ImageInfo) item).url;
			}
			return "";
		}
	}
	
}
