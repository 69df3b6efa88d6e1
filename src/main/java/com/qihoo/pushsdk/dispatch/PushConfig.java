package com.qihoo.pushsdk.dispatch;

/**
 * The push server that the dispatch server names, and its heartbeat period in milliseconds.
 */
public class PushConfig {
    private final String ip;
    private final int port;
    /**
     * In milliseconds, from the dispatch answer's "heartbeat". It is sent in BIND as decimal text.
     */
    private final long heartbeatRate;

    public PushConfig(String ip, int port, long heartbeatRate) {
        this.ip = ip;
        this.port = port;
        this.heartbeatRate = heartbeatRate;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public long getHeartbeatRate() {
        return heartbeatRate;
    }

    @Override
    public String toString() {
        // Format "ip:port heartbeat N".
        return ip + ":" + port + " heartbeat " + heartbeatRate;
    }
}
