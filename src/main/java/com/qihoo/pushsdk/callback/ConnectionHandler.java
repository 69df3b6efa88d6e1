package com.qihoo.pushsdk.callback;

import com.qihoo.pushsdk.message.PushMessage;

import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * What the connection reports: connected, closed, frames received and frames sent.
 */
public interface ConnectionHandler {
    void notifyConnected(SocketChannel channel);

    void notifyClosed();

    /**
     * Each element must be a PushMessage, since PushMessageHandler casts each one.
     */
    void notifyMessages(List messages);

    void notifySent(PushMessage message, boolean success);
}
