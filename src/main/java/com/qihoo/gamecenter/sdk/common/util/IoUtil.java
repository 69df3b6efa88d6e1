package com.qihoo.gamecenter.sdk.common.util;

import java.io.Closeable;

public class IoUtil {
    /** Closes quietly. */
    public static void close(Closeable closeable) {
        try {
            // A null closeable throws NullPointerException here, and the catch swallows that too.
            closeable.close();
        } catch (Exception e) {
            // nothing more to do with it
        }
    }
}
