package com.qihoo.sdkplugging.host;

/**
 * What the host app sets for the plug-ins: the real-name policy code (0 none, 1 on first login,
 * 2 on every login, 3 on every login without skipping).
 */
public class ApkPluggingManager {
    private static final ApkPluggingManager instance = new ApkPluggingManager();
    /**
     * volatile, so a code set on one thread is seen by readers on others. Defaults to 0, meaning
     * none.
     */
    private volatile int paySMZcode;

    public static ApkPluggingManager getInstance() {
        return instance;
    }

    public int getPaySMZcode() {
        return paySMZcode;
    }

    public void setPaySMZcode(int code) {
        // Any int is stored; nothing limits it to 0-3.
        paySMZcode = code;
    }
}
