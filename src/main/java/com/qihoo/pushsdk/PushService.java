package com.qihoo.pushsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.qihoo.pushsdk.dispatch.NetState;
import com.qihoo.pushsdk.stack.PushMessageBroadcaster;
import com.qihoo.pushsdk.stack.PushStackAgent;
import com.qihoo.pushsdk.term.PushTerm;
import com.qihoo.pushsdk.term.TermRegistry;

/**
 * Starts the push client: the agent, its broadcaster, and this app's term (the package as app id,
 * the device's Android id as register id).
 */
public class PushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // The agent and its broadcaster are set up before the term is registered.
        PushStackAgent.getInstance(this, new NetState()).setMessageObserver(new PushMessageBroadcaster(this));
        // ANDROID_ID stays the same across restarts on one device, so each start registers the
        // same register id.
        String registerId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Registering again under the same package replaces the earlier term.
        TermRegistry.getInstance(this).register(new PushTerm(getPackageName(), registerId));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; it cannot be bound.
        return null;
    }
}
