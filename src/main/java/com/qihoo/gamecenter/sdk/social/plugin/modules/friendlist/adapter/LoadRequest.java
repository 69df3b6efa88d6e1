/*
 * Base for load requests whose key is the hash of the subclass's buildKey string. The key is
 * computed on first use and then reused.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter;

import android.graphics.Bitmap;

import com.qihoo.gamecenter.sdk.common.util.HashUtil;

public abstract class LoadRequest {

	public Bitmap bitmap;

	private String cachedKey;

	public abstract String buildKey();

	/**
	 * Adapter内部使用
	 * 子类需要实现buildKey方法
	 */
	public String getKey() {
		// A null or empty cached key is computed again on the next call.
		if (cachedKey == null || cachedKey.equals("")) {
			cachedKey = HashUtil.hash(buildKey());
		}
		return cachedKey;
	}

}
