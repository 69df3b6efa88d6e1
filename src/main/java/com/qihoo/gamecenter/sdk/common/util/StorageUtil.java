package com.qihoo.gamecenter.sdk.common.util;

import android.os.Environment;

/**
 * Whether files can be cached on the device's storage.
 */
public class StorageUtil {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
