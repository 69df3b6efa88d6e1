package com.qihoo.gamecenter.sdk.support.component.image;

/**
 * An image of a grid: its URL.
 */
public class ImageInfo {
    /**
     * Set directly by whoever fills the grid, and null until then.
     */
    public String url;
}
