/*
 * Drives one push connection: it loads a server config, connects, binds app terms, keeps the link
 * alive with pings, and repeats the cycle when any step fails or times out. Control moves in a
 * loop. reconnect or a term event asks ConfigDispatcher to load a config, onConfigLoaded calls
 * startConnect, ConnectTask opens the socket, onConnected notifies TermRegistry and the
 * dispatcher, and each bind ack or pong schedules the next ping. Connects, reloads and sends all
 * run on one shared single-thread scheduler. Bind, unbind and ping sends register a
 * ResponseTimeOutEvent whose expiry forces a reconnect. The socket channel, current server config,
 * last receive time and failure counter are shared between these callbacks.
 */
package com.qihoo.pushsdk.stack;

import android.content.Context;

import com.qihoo.pushsdk.callback.ConnectionListener;
import com.qihoo.pushsdk.callback.PushConnectionListener;
import com.qihoo.pushsdk.dispatch.ConfigDispatcher;
import com.qihoo.pushsdk.dispatch.ConfigDispatcher.DispatchListener;
import com.qihoo.pushsdk.dispatch.DispatchCache;
import com.qihoo.pushsdk.dispatch.NetState;
import com.qihoo.pushsdk.dispatch.PushConfig;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.message.PushMessageFactory;
import com.qihoo.pushsdk.net.NetConnection;
import com.qihoo.pushsdk.term.PushTerm;
import com.qihoo.pushsdk.term.TermListener;
import com.qihoo.pushsdk.term.TermRegistry;
import com.qihoo.pushsdk.timeout.ResponseTimeOutEvent;
import com.qihoo.pushsdk.timeout.ResponseTimeOutEvent.ResponseTimeOutListener;
import com.qihoo.pushsdk.timeout.ResponseTimeOutManager;
import com.qihoo.pushsdk.timeout.SendFailureListener;
import com.qihoo.pushsdk.util.Logger;
import com.qihoo.pushsdk.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PushStackAgent implements DispatchListener, PushConnectionListener, TermListener {
    /**
     * Created lazily in getInstance with double-checked locking; volatile makes the fully
     * constructed agent visible to other threads.
     */
    private static volatile PushStackAgent instance = null;
    /**
     * A single thread runs every connect attempt, config reload and message send, so these tasks
     * never overlap and run in the order their delays expire.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Starts the connection to one address and then arms the connect time-out event. If
     * onConnected does not remove that event in time, or start throws IOException, a non-forced
     * reload is scheduled after the backoff delay.
     */
    class ConnectTask implements Runnable {
        private final InetSocketAddress address;

        ConnectTask(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            Logger.debug("PushStackAgent", "[PushStackAgent try connecting remote]");
            try {
                PushStackAgent.this.connection.start(this.address);
                // The event id is CONNECT_EVENT_ID as a string, the same key onConnected removes
                // once the socket is up.
                PushStackAgent.this.timeOutManager.addTimeEvent(new ResponseTimeOutEvent(new StringBuilder(String.valueOf(ResponseTimeOutEvent.CONNECT_EVENT_ID)).toString(), PushStackAgent.this.settings.getConnectTimeout(), new ResponseTimeOutListener() {
                    @Override
                    public void onTimeOut(String eventId, boolean isTimeOut) {
                        // The listener can be called with isTimeOut false; only a real expiry
                        // triggers a reconnect.
                        if (isTimeOut) {
                            Logger.debug("PushStackAgent", "onEvent connecting timeout");
                            PushStackAgent.this.reconnect(false, PushStackAgent.this.nextRetryDelay());
                        }
                    }
                }));
            } catch (IOException e) {
                Logger.verbose("PushStackAgent", e.toString(), e);
                PushStackAgent.this.reconnect(false, PushStackAgent.this.nextRetryDelay());
            }
        }
    }

    /**
     * Fires when the ping sent after a pong gets no answer within the ping time-out, and forces an
     * immediate reconnect even if the socket still reports itself connected.
     */
    class PingAfterPongTimeOutListener implements ResponseTimeOutListener {
        PingAfterPongTimeOutListener() {
        }

        @Override
        public void onTimeOut(String eventId, boolean isTimeOut) {
            Logger.debug("PushStackAgent", "pong timeout eventId:" + eventId);
            PushStackAgent.this.reconnect(true, 0);
        }
    }

    /**
     * Same forced immediate reconnect, attached to the first ping sent after a bind ack.
     */
    class PingAfterBindTimeOutListener implements ResponseTimeOutListener {
        PingAfterBindTimeOutListener() {
        }

        @Override
        public void onTimeOut(String eventId, boolean isTimeOut) {
            Logger.debug("PushStackAgent", "pong timeout eventId:" + eventId);
            PushStackAgent.this.reconnect(true, 0);
        }
    }

    /**
     * Runs on the scheduler, so a reload requested by reconnect happens only after its delay; the
     * flag is passed unchanged to loadPushConfigure.
     */
    class ReloadConfigTask implements Runnable {
        private final boolean isForceDisconnect;

        ReloadConfigTask(boolean isForceDisconnect) {
            this.isForceDisconnect = isForceDisconnect;
        }

        @Override
        public void run() {
            PushStackAgent.this.configLoader.loadPushConfigure(PushStackAgent.this, this.isForceDisconnect);
        }
    }

    /**
     * Writes one message on the current channel. The response time-out is armed only after send
     * returns, so a failed send leaves no pending event, and the exception goes to the optional
     * failure listener instead.
     */
    class SendMessageTask implements Runnable {
        private final PushMessage message;
        private final ResponseTimeOutEvent responseTimeOutEvent;
        private final SendFailureListener sendFailureListener;

        SendMessageTask(PushMessage pushMessage, ResponseTimeOutEvent responseTimeOutEvent, SendFailureListener sendFailureListener) {
            this.message = pushMessage;
            this.responseTimeOutEvent = responseTimeOutEvent;
            this.sendFailureListener = sendFailureListener;
        }

        @Override
        public void run() {
            try {
                Logger.verbose("PushStackAgent", "sendMessage " + this.message.toString());
                // socketChannel is read when the task runs, not when it was scheduled, so a
                // delayed ping goes out on whatever channel is current at that moment.
                PushStackAgent.this.connection.send(PushStackAgent.this.socketChannel, this.message);
                if (this.responseTimeOutEvent != null) {
                    Logger.debug("PushStackAgent", "=== >mResponseTimeOutEventManager.addResponseTimeOutEvent ==== >");
                    PushStackAgent.this.timeOutManager.addTimeEvent(this.responseTimeOutEvent);
                } else {
                    Logger.debug("PushStackAgent", String.format("sendMessage responseTimeOutEvent == null message:%s", this.message.toString()));
                }
            } catch (Exception e1) {
                Logger.debug("PushStackAgent", e1.getMessage(), e1);
                if (this.sendFailureListener != null) {
                    this.sendFailureListener.onException(e1);
                }
            }
        }
    }

    /**
     * Pending ConnectTask. startConnect queues a new attempt only after this one is done.
     */
    private ScheduledFuture connectFuture;
    private NetConnection connection;
    private Context context;
    /**
     * Time of the last message, pong or bind ack. isConnected compares it against the heartbeat
     * rate.
     */
    private long lastReceiveTime;
    /**
     * Consecutive failed config loads. onConfigLoaded resets it to 0 on success, and
     * nextRetryDelay reads it.
     */
    private volatile int failedLoadCount = 0;
    private ConnectionListener messageObserver;
    /**
     * Pending ReloadConfigTask. reconnect ignores new requests while it is not done.
     */
    private ScheduledFuture reconnectFuture;
    private ConfigDispatcher configLoader;
    /**
     * Config from the last successful load, and null after a failed one. Bind messages, ping
     * timing and isConnected read it.
     */
    private PushConfig serverConfig;
    private NetState settings;
    private TermRegistry termRegistry;
    private ResponseTimeOutManager timeOutManager;
    private SocketChannel socketChannel;

    private PushStackAgent(Context context, NetState settings) {
        Logger.debug("PushStackAgent", "[PushStackAgent construct!!!]");
        initStack(context, settings);
    }

    /**
     * Context and settings matter only on the first call; later calls return the existing agent
     * and ignore both arguments.
     */
    public static PushStackAgent getInstance(Context context, NetState settings) {
        if (context == null) {
            throw new RuntimeException(" getInstance content can't be null ");
        } else if (instance == null) {
            synchronized (PushStackAgent.class) {
                if (instance == null) {
                    instance = new PushStackAgent(context, settings);
                }
            }
        }
        return instance;
    }

    /**
     * The registry is fetched only when unset, so the agent registers itself as its listener only
     * on that first fetch.
     */
    private synchronized void initStack(Context context, NetState settings) {
        Logger.debug("PushStackAgent", "[initStack begin]");
        this.context = context;
        this.settings = settings;
        // NetConnection also serves as the ResponseTimeOutManager. If getInstance returns null,
        // timeOutManager stays unset and later calls on it will throw.
        this.connection = NetConnection.getInstance(new PushMessageHandler(this), new PushMessageCodec());
        this.configLoader = ConfigDispatcher.getInstance(context);
        if (this.termRegistry == null) {
            this.termRegistry = TermRegistry.getInstance(context);
            this.termRegistry.setListener(this);
        }
        // the connection also keeps track of response time-outs
        if (this.connection != null) {
            setTimeOutManager(this.connection);
        }
        Logger.debug("PushStackAgent", "initStack:" + this.settings.toString());
    }

    public void setMessageObserver(ConnectionListener messageObserver) {
        this.messageObserver = messageObserver;
    }

    /**
     * Null is ignored, so any earlier manager stays in place.
     */
    private void setTimeOutManager(ResponseTimeOutManager timeOutManager) {
        if (timeOutManager != null) {
            this.timeOutManager = timeOutManager;
        }
    }

    /**
     * Stops the connection before closing the channel. Clearing the field makes the socketChannel
     * == null checks elsewhere treat the link as down. Close failures are only logged.
     */
    private synchronized void disconnect() {
        Logger.debug("PushStackAgent", "[disconnect]");
        if (this.connection != null) {
            this.connection.stop();
        }
        // A stopped connection reports no close, so the terms are marked for binding again here.
        this.termRegistry.onDisconnected();
        if (this.socketChannel != null) {
            try {
                Logger.debug("PushStackAgent", "mSocketChannel!=null,try to close");
                this.socketChannel.close();
            } catch (Exception e) {
                Logger.verbose("PushStackAgent", e.getLocalizedMessage(), e);
            }
            this.socketChannel = null;
        }
    }

    /**
     * Schedules a config reload instead of connecting directly, so each reconnect goes through a
     * fresh config load. It acts only when the channel is missing or closed, or when forced, and
     * only if no earlier reload is still pending. For example, a forced pong time-out with delay 0
     * that arrives during a pending backoff reload is dropped, and the pending reload stands.
     */
    private synchronized void reconnect(boolean isForceDisconnect, long delay) {
        Logger.debug("PushStackAgent", "[======= reconncet =======]");
        if (this.socketChannel == null || !this.socketChannel.isConnected() || isForceDisconnect) {
            if (this.reconnectFuture == null || this.reconnectFuture.isDone()) {
                // Reports the failed server to the dispatcher with the config in use, which is
                // null after a failed load.
                this.configLoader.onDisconnected(this.serverConfig);
                this.reconnectFuture = scheduler.schedule(new ReloadConfigTask(isForceDisconnect), delay, TimeUnit.MILLISECONDS);
            } else {
                Logger.debug("PushStackAgent", String.format("mReconnectingFuture reconnect is exist task,ignore this action"));
            }
        } else {
            Logger.debug("PushStackAgent", String.format("reconncet now connected and isForceDisconnect:%b", isForceDisconnect));
        }
    }

    /**
     * Called by the connection once the socket is up. It stores the channel, removes the connect
     * time-out so ConnectTask's listener does not reconnect, and then notifies the registry and
     * the dispatcher. A null channel is ignored.
     */
    @Override
    public void onConnected(SocketChannel socketChannel) {
        Logger.debug("PushStackAgent", "onConnected ");
        if (socketChannel != null) {
            this.socketChannel = socketChannel;
            if (this.termRegistry == null) {
                this.termRegistry = TermRegistry.getInstance(this.context);
            }
            this.timeOutManager.removeTimeEvent(new StringBuilder(String.valueOf(ResponseTimeOutEvent.CONNECT_EVENT_ID)).toString());
            this.termRegistry.onConnected();
            this.configLoader.onConnected(this.serverConfig);
        }
    }

    /**
     * Unlike reconnect, it starts a forced reload right away without checking for a pending one,
     * then clears all pending time-out events.
     */
    @Override
    public void onDisconnected() {
        Logger.debug("PushStackAgent", "onDisconnected ");
        this.termRegistry.onDisconnected();
        this.configLoader.onDisconnected(this.serverConfig);
        this.configLoader.loadPushConfigure(this, true);
        this.timeOutManager.removeAllTimeEvents();
    }

    /**
     * The message goes to the app observer first. An ack is sent only when the message carries an
     * ack value and the observer reports success, so with no observer set nothing is acknowledged.
     */
    public void onRecvMessage(PushMessage message) {
        Logger.debug("PushStackAgent", "onRecvMessage message:" + message.toString());
        this.lastReceiveTime = System.currentTimeMillis();
        String messageAck = message.getValue("ack");
        boolean isSendMessageToApp = false;
        if (this.messageObserver != null) {
            isSendMessageToApp = this.messageObserver.handleMessage(message);
        }
        if (StringUtils.isEmpty(messageAck) || !isSendMessageToApp) {
            Logger.warn("PushStackAgent", String.format("the ack is null and isSendMessageToApp:%b,please check", isSendMessageToApp));
            return;
        }
        // The ack is sent at once with no time-out event, so a lost ack never triggers a
        // reconnect.
        PushMessage ackMessage = PushMessageFactory.createAck(messageAck);
        try {
            sendMessage(ackMessage, 0, null, null);
        } catch (Exception e1) {
            Logger.debug("PushStackAgent", e1.getLocalizedMessage(), e1);
        }
    }

    /**
     * Each pong closes the pending ping's time-out and schedules the next ping, which continues
     * the heartbeat chain.
     */
    public void onRecvPong(PushMessage response) {
        Logger.verbose("PushStackAgent", "onRecvPong");
        Logger.verbose("PushStackAgent", "HeartBeatTimeOut:" + this.serverConfig.getHeartbeatRate());
        this.lastReceiveTime = System.currentTimeMillis();
        try {
            this.timeOutManager.onResponse(response);
            PushMessage nextPingRequest = PushMessageFactory.createPing();
            // The delay is the heartbeat rate minus 5000 ms; a rate of 60000 ms gives 55000 ms.
            // The ping time-out starts only when the send runs, not when it is scheduled.
            sendMessage(nextPingRequest, this.serverConfig.getHeartbeatRate() - 5000, new ResponseTimeOutEvent(nextPingRequest, this.settings.getPingTimeout(), new PingAfterPongTimeOutListener()), null);
        } catch (Exception e1) {
            Logger.debug("PushStackAgent", e1.getLocalizedMessage(), e1);
        }
    }

    /**
     * Marks the term bound, closes the bind time-out and starts a heartbeat chain with its first
     * ping. Each bind ack schedules its own ping.
     */
    public void onRecvBindAck(PushMessage message) {
        Logger.debug("PushStackAgent", "onRecvBindAck " + message.toString());
        this.lastReceiveTime = System.currentTimeMillis();
        if (this.termRegistry != null) {
            this.termRegistry.onAck(message, true);
        }
        try {
            this.timeOutManager.onResponse(message);
            PushMessage nextPingRequest = PushMessageFactory.createPing();
            sendMessage(nextPingRequest, this.serverConfig.getHeartbeatRate() - 5000, new ResponseTimeOutEvent(nextPingRequest, this.settings.getPingTimeout(), new PingAfterBindTimeOutListener()), null);
        } catch (Exception e1) {
            Logger.debug("PushStackAgent", "onRecvBindAck exception ", e1);
        }
    }

    /**
     * Unlike a bind ack, it neither updates lastReceiveTime nor schedules a ping.
     */
    public void onRecvUnbindAck(PushMessage message) {
        Logger.debug("PushStackAgent", "onRecvUnbindAck " + message.toString());
        if (this.termRegistry != null) {
            this.termRegistry.onAck(message, false);
        }
        this.timeOutManager.onResponse(message);
    }

    /**
     * The send callbacks below only log. Results are handled by the ack and time-out paths.
     */
    public void onSendBind(PushMessage message, boolean isSuccess) {
        Logger.debug("PushStackAgent", String.format("onSendBind isSuccess:%b,message:%s", isSuccess, message.toString()));
    }

    public void onSendUnBind(PushMessage message, boolean isSuccess) {
        Logger.debug("PushStackAgent", String.format("onSendUnBind isSuccess:%b,message:%s", isSuccess, message.toString()));
    }

    public void onSendMsgAck(PushMessage message, boolean isSuccess) {
        Logger.debug("PushStackAgent", "onSenddMsgAck " + message.toString());
    }

    public void onSendPing(PushMessage message, boolean isSuccess) {
        Logger.verbose("PushStackAgent", "onSendPing " + message.toString());
    }

    /**
     * Every send goes through the scheduler, so callers never block on the socket. A send
     * exception reaches only the sendFailureListener, so the try blocks around calls to this
     * method catch only scheduling errors.
     */
    public void sendMessage(PushMessage message, long delay, ResponseTimeOutEvent responseTimeOutEvent, SendFailureListener sendFailureListener) {
        scheduler.schedule(new SendMessageTask(message, responseTimeOutEvent, sendFailureListener), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The delay comes from the dispatch cache's pending time.
     */
    private void startConnect(PushConfig config, long delay) {
        Logger.debug("PushStackAgent", String.format("[startConnect ip:%s,port:%s]", config.getIp(), config.getPort()));
        if (this.connectFuture == null || this.connectFuture.isDone()) {
            // InetSocketAddress built from a host string tries to resolve it on the calling
            // thread.
            final InetSocketAddress address = new InetSocketAddress(config.getIp(), config.getPort());
            this.connectFuture = scheduler.schedule(new ConnectTask(address), delay, TimeUnit.MILLISECONDS);
            return;
        }
        Logger.debug("PushStackAgent", "mConnectRemoteFuture previous retry task don' work,ignore this time!!!");
    }

    @Override
    public synchronized void onTermNeedRemove(Map map) {
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Logger.debug("PushStackAgent", String.format("onTermNeedRemove appId:%s", ((PushTerm) entry.getValue()).getAppId()));
            PushMessage unbindMessage = PushMessageFactory.createUnbind((PushTerm) entry.getValue());
            int registerState = ((PushTerm) entry.getValue()).getRegisterState();
            try {
                Logger.debug("PushStackAgent", String.format("send unbind message appid:%s,registerId:%s", ((PushTerm) entry.getValue()).getAppId(), ((PushTerm) entry.getValue()).getRegisterId()));
                // When disconnected, no unbind is queued for the term.
                if (this.socketChannel == null || !this.socketChannel.isConnected()) {
                    Logger.debug("PushStackAgent", String.format("remove term from  mInvalidatePushTermMap appid:%s,registerId:%s", ((PushTerm) entry.getValue()).getAppId(), ((PushTerm) entry.getValue()).getRegisterId()));
                } else {
                    Logger.debug("PushStackAgent", "onTermNeedUnBind mSocketChannel != null ");
                    sendMessage(unbindMessage, 0, new ResponseTimeOutEvent(unbindMessage, this.settings.getUnbindTimeout(), new ResponseTimeOutListener() {
                        @Override
                        public void onTimeOut(String eventId, boolean isTimeOut) {
                            Logger.debug("PushStackAgent", "unbind ack timeout eventId:" + eventId);
                            PushStackAgent.this.reconnect(true, 0);
                        }
                    }), null);
                    Logger.debug("PushStackAgent", String.format("remove term from  mInvalidatePushTermMap appid:%s,registerId:%s", ((PushTerm) entry.getValue()).getAppId(), ((PushTerm) entry.getValue()).getRegisterId()));
                }
            } catch (ClosedSelectorException e) {
                Logger.verbose("PushStackAgent", e.getLocalizedMessage(), e);
                ((PushTerm) entry.getValue()).setRegisterState(registerState);
            } catch (Exception e2) {
                Logger.verbose("PushStackAgent", e2.getLocalizedMessage(), e2);
                ((PushTerm) entry.getValue()).setRegisterState(registerState);
            }
        }
    }

    /**
     * Requires an open channel, a loaded config and recent traffic. With a heartbeat rate of 60000
     * ms, the link counts as alive until 70000 ms pass with no message, pong or bind ack.
     */
    public boolean isConnected() {
        boolean isConnect = false;
        if (!(this.socketChannel == null || !this.socketChannel.isConnected() || this.serverConfig == null)) {
            if (System.currentTimeMillis() - this.lastReceiveTime < this.serverConfig.getHeartbeatRate() + 10000) {
                isConnect = true;
            } else {
                isConnect = false;
            }
        }
        Logger.debug("PushStackAgent", "isConnected:" + isConnect);
        return isConnect;
    }

    /**
     * Treats the link as coming up for 10000 ms after the dispatcher's last config load.
     */
    private boolean isConnecting() {
        boolean isConnecting = false;
        if (System.currentTimeMillis() - this.configLoader.lastLoadTime < 10000) {
            isConnecting = true;
        }
        Logger.debug("PushStackAgent", "isConnecting:" + isConnecting);
        return isConnecting;
    }

    @Override
    public void checkAndRebind(PushTerm term) {
        if (isConnected() || isConnecting()) {
            Logger.debug("PushStackAgent", "checkAndRebind: push is working!");
            return;
        }
        term.setRegisterState(0);
        Logger.debug("PushStackAgent", "checkAndRebind: push is not working!");
        this.configLoader.loadPushConfigure(this, true);
    }

    @Override
    public synchronized void onTermNeedBind(PushTerm term) {
        Logger.debug("PushStackAgent", String.format("onTermNeedBind send bind message appid:%s,registerId:%s", term.getAppId(), term.getRegisterId()));
        PushMessage bindMessage = PushMessageFactory.createBind(term, this.serverConfig);
        if (this.socketChannel == null || !this.socketChannel.isConnected()) {
            Logger.debug("PushStackAgent", "onTermNeedBind mSocketChannel is not connected,so need to connect to server");
            this.configLoader.loadPushConfigure(this, true);
            return;
        }
        try {
            // If no bind ack arrives within the bind time-out, an immediate reconnect is forced.
            sendMessage(bindMessage, 0, new ResponseTimeOutEvent(bindMessage, this.settings.getBindTimeout(), new ResponseTimeOutListener() {
                @Override
                public void onTimeOut(String eventId, boolean isTimeOut) {
                    Logger.debug("PushStackAgent", "bind ack timeout eventId:" + eventId);
                    PushStackAgent.this.reconnect(true, 0);
                }
            }), null);
        } catch (Exception e1) {
            Logger.debug("PushStackAgent", e1.getLocalizedMessage(), e1);
        }
    }

    @Override
    public void onTermNeedUnBind(final PushTerm term) {
        Logger.debug("PushStackAgent", String.format("onTermNeedUnBind send unbind message appid:%s,registerId:%s", term.getAppId(), term.getRegisterId()));
        PushMessage unbindMessage = PushMessageFactory.createUnbind(term);
        if (this.socketChannel == null || !this.socketChannel.isConnected()) {
            Logger.debug("PushStackAgent", "onTermNeedUnBind mSocketChannel == null don't do anything");
            this.termRegistry.updateTermState(term.getAppId(), false);
            return;
        }
        try {
            sendMessage(unbindMessage, 0, new ResponseTimeOutEvent(unbindMessage, this.settings.getUnbindTimeout(), new ResponseTimeOutListener() {
                @Override
                public void onTimeOut(String eventId, boolean isTimeOut) {
                    Logger.debug("PushStackAgent", "unbind ack timeout eventId:" + eventId);
                    PushStackAgent.this.reconnect(true, 0);
                }
            }), new SendFailureListener() {
                @Override
                public void onException(Exception e) {
                    Logger.debug("PushStackAgent", String.format("onTermNeedUnBind send unbindMessage onException"), e);
                    PushStackAgent.this.termRegistry.updateTermState(term.getAppId(), false);
                }
            });
        } catch (Exception e1) {
            Logger.debug("PushStackAgent", e1.getLocalizedMessage(), e1);
        }
    }

    /**
     * Backoff based on the failure count. Up to 2 failures gives the base retry interval, 3
     * failures 10000 ms, more 60000 ms.
     */
    private long nextRetryDelay() {
        long delay = ((long) this.failedLoadCount) * this.settings.getRetryInterval();
        // With a retry interval of 2000 ms, failures 1 and 2 wait 2000 ms, the third waits 10000
        // ms and every later one 60000 ms.
        if (((long) this.failedLoadCount) <= 2) {
            delay = this.settings.getRetryInterval();
        } else if (this.failedLoadCount == 3) {
            delay = 10000;
        } else if (this.failedLoadCount > 3) {
            delay = 60000;
        }
        Logger.debug("PushStackAgent", String.format("getNextLoadConfigPending, mGetDispachListFailedCount:%s,pendingTime:%d", this.failedLoadCount, delay));
        return delay;
    }

    @Override
    public void onConfigLoaded(DispatchCache dispatchCache, PushConfig pushConfig, boolean fromNetwork, int errorCode, boolean isForceDisconnect) {
        if (!fromNetwork || pushConfig == null || dispatchCache == null) {
            Logger.debug("PushStackAgent", "onConfigLoad failed ,try again reason:" + errorCode);
            this.failedLoadCount++;
            this.serverConfig = null;
            if (errorCode != 1) {
                Logger.debug("PushStackAgent", "onConfigLoad failed!!!");
                reconnect(false, nextRetryDelay());
                return;
            }
            Logger.debug("PushStackAgent", "onConfigLoad failed!!! network is not connected!!!,don't try to reconnect");
            return;
        }
        Logger.debug("PushStackAgent", String.format("onConfigLoad config:%s", pushConfig));
        this.serverConfig = pushConfig;
        Logger.debug("PushStackAgent", String.format("[onConfigLoad finished ip:%s,port:%d,heartbeatRate:%d]", this.serverConfig.getIp(), this.serverConfig.getPort(), this.serverConfig.getHeartbeatRate()));
        long pendingTime = dispatchCache.getPendingTime();
        this.failedLoadCount = 0;
        Logger.debug("PushStackAgent", String.format("onConfigLoad success pendingTime:%d to start connection", pendingTime));
        // Disconnecting first closes the old channel before startConnect queues the new attempt.
        if (isForceDisconnect) {
            Logger.debug("PushStackAgent", String.format("onConfigLoad isForceDisconnect:%b", isForceDisconnect));
            disconnect();
        }
        startConnect(this.serverConfig, pendingTime);
    }

    @Override
    public void onRecvMessage(Object recv) {
        onRecvMessage((PushMessage) recv);
    }

    @Override
    public void onSendUnBind(Object send, boolean result) {
        onSendUnBind((PushMessage) send, result);
    }

    @Override
    public void onRecvUnbindAck(Object recv) {
        onRecvUnbindAck((PushMessage) recv);
    }

    @Override
    public void onSendMsgAck(Object send, boolean result) {
        onSendMsgAck((PushMessage) send, result);
    }

    @Override
    public void onRecvBindAck(Object recv) {
        onRecvBindAck((PushMessage) recv);
    }

    @Override
    public void onSendBind(Object send, boolean result) {
        onSendBind((PushMessage) send, result);
    }

    @Override
    public void onRecvPong(Object recv) {
        onRecvPong((PushMessage) recv);
    }

    @Override
    public void onSendPing(Object send, boolean result) {
        onSendPing((PushMessage) send, result);
    }
}
