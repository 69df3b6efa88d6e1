package com.qihoo.pushsdk.net;

import java.nio.channels.SocketChannel;

/**
 * A selector change for the loop thread: type 1 registers the channel, type 2 changes its ops.
 */
class PendingChange {
    /**
     * Fields are final, so a change built on one thread is read as built on the loop thread.
     */
    final SocketChannel channel;
    final int type;
    final int ops;

    PendingChange(SocketChannel channel, int type, int ops) {
        this.channel = channel;
        this.type = type;
        this.ops = ops;
    }
}
