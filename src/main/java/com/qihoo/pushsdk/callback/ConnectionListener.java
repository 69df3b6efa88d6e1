/*
 * Callbacks for incoming messages and for the connection going up or down.
 */
package com.qihoo.pushsdk.callback;

import com.qihoo.pushsdk.message.PushMessage;

public interface ConnectionListener {

    boolean handleMessage(PushMessage message);

    void onConnected();

    void onDisconnected();
}
