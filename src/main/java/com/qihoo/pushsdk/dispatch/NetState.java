/*
 * Immutable holder of the push client's timeouts and retry base, in milliseconds. The no-argument
 * constructor gives 15 seconds for each timeout and 5 seconds for the retry interval.
 */
package com.qihoo.pushsdk.dispatch;

/**
 * The push client's timing, in milliseconds: connect, ping, bind and unbind timeouts, and the
 * base interval between config retries.
 */
public class NetState {
    private final long connectTimeout;
    private final long pingTimeout;
    private final long bindTimeout;
    private final long unbindTimeout;
    private final long retryInterval;

    public NetState() {
        // The argument order is connect, ping, bind, unbind, retry, matching the five-argument
        // constructor.
        this(15000, 15000, 15000, 15000, 5000);
    }

    public NetState(long connectTimeout, long pingTimeout, long bindTimeout, long unbindTimeout, long retryInterval) {
        this.connectTimeout = connectTimeout;
        this.pingTimeout = pingTimeout;
        this.bindTimeout = bindTimeout;
        this.unbindTimeout = unbindTimeout;
        this.retryInterval = retryInterval;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getPingTimeout() {
        return pingTimeout;
    }

    public long getBindTimeout() {
        return bindTimeout;
    }

    public long getUnbindTimeout() {
        return unbindTimeout;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    @Override
    public String toString() {
        // With the defaults this gives NetState{connect=15000, ping=15000, bind=15000,
        // unbind=15000, retry=5000}.
        return "NetState{connect=" + connectTimeout + ", ping=" + pingTimeout + ", bind=" + bindTimeout
                + ", unbind=" + unbindTimeout + ", retry=" + retryInterval + "}";
    }
}
