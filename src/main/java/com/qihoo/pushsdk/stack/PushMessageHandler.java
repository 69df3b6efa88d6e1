/*
 * Adapts ConnectionHandler calls onto a PushConnectionListener. Connect and close pass straight
 * through. Each received frame goes to the callback for its type, and each sent frame's outcome
 * goes to the callback for its request type.
 */
package com.qihoo.pushsdk.stack;

import com.qihoo.pushsdk.callback.ConnectionHandler;
import com.qihoo.pushsdk.callback.PushConnectionListener;
import com.qihoo.pushsdk.message.PushMessage;

import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * Hands the connection's events to the push stack, each frame by its type.
 */
public class PushMessageHandler implements ConnectionHandler {
    private final PushConnectionListener listener;

    public PushMessageHandler(PushConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyConnected(SocketChannel channel) {
        listener.onConnected(channel);
    }

    @Override
    public void notifyClosed() {
        listener.onDisconnected();
    }

    @Override
    public void notifyMessages(List messages) {
        for (Object each : messages) {
            // Each element is cast to PushMessage, so a list holding anything else throws
            // ClassCastException.
            PushMessage message = (PushMessage) each;
            switch (message.getType()) {
                case PushMessage.PUSH:
                    listener.onRecvMessage(message);
                    break;
                case PushMessage.BIND_ACK:
                    listener.onRecvBindAck(message);
                    break;
                case PushMessage.UNBIND_ACK:
                    listener.onRecvUnbindAck(message);
                    break;
                case PushMessage.PONG:
                    listener.onRecvPong(message);
                    break;
                // Received frames of any other type, such as ACK, are dropped without a callback.
                default:
                    break;
            }
        }
    }

    @Override
    public void notifySent(PushMessage message, boolean success) {
        switch (message.getType()) {
            case PushMessage.BIND:
                listener.onSendBind(message, success);
                break;
            case PushMessage.UNBIND:
                listener.onSendUnBind(message, success);
                break;
            case PushMessage.ACK:
                listener.onSendMsgAck(message, success);
                break;
            case PushMessage.PING:
                listener.onSendPing(message, success);
                break;
            // Sent frames of other types, such as PUSH or the ack types, get no callback.
            default:
                break;
        }
    }
}
