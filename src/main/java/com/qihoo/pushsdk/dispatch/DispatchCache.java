package com.qihoo.pushsdk.dispatch;

/**
 * The last dispatch answer: the config and how long to wait before connecting.
 */
public class DispatchCache {
    private final PushConfig config;
    /**
     * This is 0 when the dispatch answer had no "pending" value.
     */
    private final long pendingTime;

    public DispatchCache(PushConfig config, long pendingTime) {
        this.config = config;
        this.pendingTime = pendingTime;
    }

    public PushConfig getConfig() {
        return config;
    }

    public long getPendingTime() {
        return pendingTime;
    }
}
