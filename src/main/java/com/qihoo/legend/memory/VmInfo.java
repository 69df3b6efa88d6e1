package com.qihoo.legend.memory;

import java.nio.ByteOrder;

/**
 * What the running VM offers: its native byte order and whether it is ART.
 */
public class VmInfo {

    /** True when the VM's native byte order is little-endian. */
    public static boolean isNativeSupported() {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    /** True on ART, whose VM version is 2 or later. */
    public static boolean isArtRuntime() {
        String version = System.getProperty("java.vm.version", "");
        // A missing property falls back to "", so the answer is false.
        return version.startsWith("2.");
    }
}
