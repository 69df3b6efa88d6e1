/*
 * Turns each item of an incoming push message into a broadcast intent limited to the host
 * application's own package. handleMessage is the ConnectionListener entry point: it logs the
 * message and delegates to sendBroadcastMessage, whose boolean result tells the caller whether the
 * loop over the items finished without an exception. The connection callbacks are empty here, so
 * connection state changes have no effect on this class.
 */
package com.qihoo.pushsdk.stack;

import android.content.Context;
import android.content.Intent;

import com.qihoo.pushsdk.callback.ConnectionListener;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.message.PushMessageItem;
import com.qihoo.pushsdk.util.Logger;

import java.util.Iterator;
import java.util.List;

public class PushMessageBroadcaster implements ConnectionListener {
    private Context context;

    public PushMessageBroadcaster(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleMessage(PushMessage pushMessage) {
        Logger.debug("PushMessageObserverImp", String.format("onReceivePushMessage message:%s", pushMessage.toString()));
        return sendBroadcastMessage(pushMessage);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Walks the items in order and sends one broadcast per item. An exception on any item stops
     * the loop, so earlier items stay delivered while the result becomes false. An empty item list
     * sends nothing and still returns true.
     */
    private boolean sendBroadcastMessage(PushMessage pushMessage) {
        Logger.debug("PushMessageObserverImp", String.format("sendByMessager : message:%s", pushMessage.toString()));
        boolean isSendBroadcastMessage = true;
        try {
            List<PushMessageItem> array = pushMessage.getItems();
            Iterator<PushMessageItem> iterator = array.iterator();
            while (iterator.hasNext()) {
                PushMessageItem next = iterator.next();
                Logger.debug("PushMessageObserverImp", "PushMessageObserver.PUSH_MESSAGE_RECV");
                Intent intent = new Intent();
                intent.setAction("com.qihoo.psdk.app.msg");
                // Setting the package limits delivery to components of the app's own package.
                intent.setPackage(this.context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // new String(byte[]) decodes the payload bytes with the platform default charset.
                intent.putExtra("payload", new String(next.getPayload()));
                this.context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Logger.debug("PushMessageObserverImp", e.toString(), e);
            isSendBroadcastMessage = false;
        } finally {
            return isSendBroadcastMessage;
        }
    }
}
