package com.qihoo.gamecenter.sdk.common.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * The device's external storage: whether files can be kept there, and its free space.
 */
public class StorageUtil {
    public static boolean isAvailable() {
        return isExternalStorageAvailable();
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes on the external storage. */
    public static long getAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts the bytes available to applications, which can be fewer than all free blocks.
        return stat.getAvailableBytes();
    }
}
