package com.qihoo.gamecenter.sdk.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps from files, and their release.
 */
public class BitmapUtil {

    public static void recycle(Bitmap bitmap) {
        // Null and already-recycled bitmaps are skipped, so a second call does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** The image in the file; null when there is none. */
    public static Bitmap decodeFile(String path, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // When false, the bitmap is immutable and a Canvas cannot draw into it.
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }
}
