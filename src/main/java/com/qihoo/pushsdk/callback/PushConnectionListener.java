/*
 * Callbacks the push stack receives for the connection going up or down, for each received frame
 * by kind, and for each sent request with whether the write succeeded.
 */
package com.qihoo.pushsdk.callback;

import java.nio.channels.SocketChannel;

/**
 * The push stack's view of the connection, frame by frame.
 */
public interface PushConnectionListener {
    void onConnected(SocketChannel channel);

    void onDisconnected();

    void onRecvMessage(Object recv);

    void onRecvBindAck(Object recv);

    void onRecvUnbindAck(Object recv);

    void onRecvPong(Object recv);

    void onSendBind(Object send, boolean result);

    void onSendUnBind(Object send, boolean result);

    void onSendMsgAck(Object send, boolean result);

    void onSendPing(Object send, boolean result);
}
