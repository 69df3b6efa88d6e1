package com.qihoo.gamecenter.sdk.common;

import android.util.SparseArray;

/**
 * Keeps callers' callbacks under the ids that travel in the "callback_id" extra.
 */
public class CallbackRegistry {
	private static final SparseArray<IDispatcherCallback> callbacks = new SparseArray<IDispatcherCallback>();
	/**
	 * Ids start at 1, so the -1 default of a missing extra never matches one.
	 */
	private static int nextId = 1;

	public static synchronized int register(IDispatcherCallback callback) {
		int id = nextId++;
		callbacks.put(id, callback);
		return id;
	}

	/** The callback for the id, removed so that it is reached once; null when there is none. */
	public static synchronized IDispatcherCallback take(int id) {
		IDispatcherCallback callback = callbacks.get(id);
		// Removed even when absent; a second take of the same id returns null.
		callbacks.remove(id);
		return callback;
	}

	public static synchronized void clear() {
		// Callbacks not yet taken are dropped, and their callers get no answer.
		callbacks.clear();
	}
}
