/*
 * Base for an image request: subclasses supply the URL, bitmap holds the result, and getCacheName
 * names the disk cache file by hashing the URL once and reusing it.
 */
package com.qihoo.gamecenter.sdk.support.component.image;

import android.graphics.Bitmap;

import com.qihoo.gamecenter.sdk.common.util.HashUtil;

/**
 * 用于图片加载需要的类，可继承此类，然后再封装
 */
public abstract class ImageItem {
	
	/**
	 * 图片加载
	 */
	public Bitmap bitmap;
	
	/**
	 * 将象征性名称作为缓存图片的文件名来使用
	 */
	private String cacheName;
	
	/**
	 * @return 图片地址
	 */
	public abstract String getUrl();
	
    public String getCacheName() {
        if (cacheName == null || cacheName.equals("")) {
            cacheName = HashUtil.hash(getUrl());
        }
        return cacheName;
    }
    
}
