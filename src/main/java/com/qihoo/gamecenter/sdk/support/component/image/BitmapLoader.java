/*
 * Loads images on request: load queues an item as message 1, and handleMessage then starts one
 * worker thread per item that reads the file in cacheDir or downloads it. The worker returns the
 * item as message 2, which is handed to the listener as loaded or failed. The handler is bound to
 * the main looper, so both messages are handled on the main thread even though this class is a
 * HandlerThread. The handler is created only once the thread's looper is prepared. Requests made
 * before that wait in pendingItems under lock and are sent when onLooperPrepared runs.
 */
package com.qihoo.gamecenter.sdk.support.component.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.BitmapUtil;
import com.qihoo.gamecenter.sdk.common.util.StorageUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.ImageDownloader;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class BitmapLoader extends HandlerThread implements Handler.Callback {

	private final Context context;
	public Handler handler;
    
	/**
	 * Holds items requested before handler exists; it is guarded by lock and flushed once by
	 * onLooperPrepared.
	 */
	private final ArrayList pendingItems = new ArrayList();
	private final ArrayList loadingKeys = new ArrayList();
	private final Object lock = new Object();
	private LoadListener listener;
    private String cacheDir;
    
    public BitmapLoader(Context context) {
    	super("game.box.BitmapLoader");
    	this.context = context;
    }
	
    @Override
    public boolean quit() {
        return super.quit();
    }
    
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (lock) {
            if(handler == null){
                handler = new Handler(Looper.getMainLooper(), this);
                if(pendingItems != null && pendingItems.size() > 0){
                    for (Object item : pendingItems) {
                        sendLoadMessage(1, (ImageItem) item);
                    }
                    pendingItems.clear();
                }
            }
        }
    }
    
	@Override
	public boolean handleMessage(Message msg) {
		ImageItem item = (ImageItem) msg.obj;
		switch (msg.what) {
		case 1:
			loadAsync(item);
			break;
		case 2:
			if (item.bitmap != null) {
				listener.onBitmapLoaded(item);
			} else {
				listener.onBitmapFailed(item);
			}
			loadingKeys.remove(item.getUrl());
			break;
		}
		return true;
	}
	
	/**
	 * Always returns null; the bitmap arrives later through the listener. Items with an empty URL
	 * are dropped. The unlocked handler check is a fast path, and the locked recheck covers the
	 * looper becoming ready in between.
	 */
	public ImageItem load(ImageItem item) {
		if (TextUtils.isEmpty(item.getUrl())) {
			return null;
		}
		if (handler != null) {
			sendLoadMessage(1, item);
		} else {
			synchronized (lock) {
				if (handler == null) {
					pendingItems.add(item);
				} else {
					sendLoadMessage(1, item);
				}
			}
		}
		return null;
	}
	
	public void cancelPending() {
		if (handler != null) {
			// Removes only queued load messages; worker threads already started still finish and
			// report.
			handler.removeMessages(1);
		} else {
			synchronized (lock) {
				if (handler != null) {
					handler.removeMessages(1);
				} else {
					pendingItems.clear();
				}
			}
		}
	}
	
	public void setListener(LoadListener listener) {
		this.listener = listener;
	}
	
    public void setCacheDir(String dir) {
		cacheDir = dir;
	}
    
	private void sendLoadMessage(int what, ImageItem item) {
		Message msg = handler.obtainMessage();
		msg.obj = item;
		msg.what = what;
		msg.sendToTarget();
	}
    
    private void loadAsync(final ImageItem item) {
		loadingKeys.add(item.getUrl());
		new Thread(new Runnable() {
			public void run() {
				try {
					Bitmap bitmap = null;
					if (isCached(item)) {
						bitmap = loadCached(item);
					} else {
					    String url = item.getUrl();
                        String cacheName = item.getCacheName();
						// Without usable storage the image is downloaded straight into memory.
						// Otherwise it is saved as cacheName inside cacheDir and then decoded from
						// that file.
						if (!StorageUtil.isAvailable()) {
							bitmap = new ImageDownloader(context).downloadBitmap(url, true);
						} else {
							if (new ImageDownloader(context).downloadToFile(url, new File(cacheDir, cacheName))) {
								bitmap = loadCached(item);
							}
						}
					}
					item.bitmap = bitmap;
				} catch (Exception e) {
					LogUtil.logException("game.box.BitmapLoader", "asyncLoadBitmap Exception", e);
				}
				// Sent even after an exception, leaving bitmap null for a new item so the listener
				// gets onBitmapFailed.
				sendLoadMessage(2, item);
			}
		}).start();
	}
	
	private boolean isCached(ImageItem item) {
		boolean ret = false;
		if (cacheDir == null || "".equals(cacheDir)) {
			return ret;
		}
        String name = item.getCacheName();
		if (name == null || "".equals(name)) {
			return ret;
		}
		ret = new File(cacheDir, name).exists();
		return ret;
	}
	
	private Bitmap loadCached(ImageItem item) {
		return decodeBitmap(item, false);
	}
    
    private Bitmap decodeBitmap(ImageItem item, boolean mutable) {
        String name = item.getCacheName();
        Bitmap bitmap = null;
        try {
            // The same File(cacheDir, name) that the download saved to.
            bitmap = BitmapUtil.decodeFile(new File(cacheDir, name).getPath(), mutable);
        } catch (OutOfMemoryError e) {
            // When memory runs out, one retry follows a garbage collection; a second failure gives
            // null.
            try {
                System.gc();
                bitmap = BitmapUtil.decodeFile(new File(cacheDir, name).getPath(), mutable);
            } catch (OutOfMemoryError e2) {
                System.gc();
                bitmap = null;
            }
        }
        return bitmap;
    }
    
	public interface LoadListener {
		void onBitmapLoaded(ImageItem item);
		void onBitmapFailed(ImageItem item);
	}
	
}
