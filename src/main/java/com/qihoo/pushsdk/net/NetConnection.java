/*
 * Runs one non-blocking TCP connection on a background selector thread and tracks reply timeouts
 * for sent messages. start opens the selector, begins a connect and submits run to an executor.
 * Other threads hand channel registration and outgoing messages to that thread through
 * pendingChanges and pendingWrites, and send wakes the selector so the work is picked up. Each
 * loop pass applies queued changes, selects for up to a second and expires timeouts. It then
 * finishes the connect, reads into a shared buffer for the parser, or drains the per-channel write
 * queue. Results reach the ConnectionHandler as notifyConnected, notifyMessages, notifySent and
 * notifyClosed.
 */
package com.qihoo.pushsdk.net;

import com.qihoo.pushsdk.callback.ConnectionHandler;
import com.qihoo.pushsdk.callback.ResponseParser;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.timeout.ResponseTimeOutEvent;
import com.qihoo.pushsdk.timeout.ResponseTimeOutManager;
import com.qihoo.pushsdk.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements ResponseTimeOutManager over timeEvents and Runnable as the selector loop; one
 * instance is shared through getInstance.
 */
public class NetConnection implements ResponseTimeOutManager, Runnable {

    /**
     * Receives every connection, message, send and close notification; apart from the notifyClosed
     * in start, these calls come from the loop thread.
     */
    private final ConnectionHandler handler;

    /**
     * Opened lazily by start, then closed and nulled by onConnectionClosed; run keeps its own
     * reference so it can tell whether a later stop or start has replaced it.
     */
    private Selector selector;

    private final ExecutorService executor;

    /**
     * The running loop's task; stop uses it to interrupt the loop thread and then sets it to null.
     */
    private Future mFuture;

    /**
     * The channel of the latest connect attempt; initiateConnection replaces it, and
     * onConnectionClosed closes and nulls it.
     */
    private SocketChannel socketChannel;

    /**
     * Receives each batch of read bytes and is reset in onConnectionClosed.
     */
    private ResponseParser parser;

    /**
     * Reused and cleared for every read event, so one handleResponse call sees at most 1,048,576
     * bytes; the parser has to take what it needs before the next read event overwrites it.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 1024);

    /**
     * Registration and interest changes queued by other threads, guarded by its own monitor and
     * drained at the top of each loop pass.
     */
    private final List pendingChanges;

    /**
     * Channel to list of PushMessage in send order, where the head is the message being written;
     * guarded by its own monitor, which send takes inside the pendingChanges monitor.
     */
    private Map pendingWrites;

    /** Per channel, the rest of the head message's bytes when the socket took only part of them. */
    private final Map partialWrites = new HashMap();

    /**
     * Outstanding reply timeouts, guarded by its own monitor; processTimeEvents scans every entry,
     * so the heap order does not decide which events expire.
     */
    private final PriorityQueue timeEvents = new PriorityQueue(11, NetConnection.timeEventComparator);

    /**
     * Puts the later timeoutStamp first and never returns 0, so two equal stamps each compare as 1
     * against the other.
     */
    private static Comparator timeEventComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareEvents((ResponseTimeOutEvent) o1, (ResponseTimeOutEvent) o2);
        }

        public int compareEvents(ResponseTimeOutEvent event0, ResponseTimeOutEvent event1) {
            return event0.timeoutStamp - event1.timeoutStamp > 0 ? -1 : 1;
        }
    };

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile NetConnection instance = null;

    private NetConnection(ConnectionHandler handler, ResponseParser parser) {
        this.executor = Executors.newCachedThreadPool();
        this.pendingChanges = new LinkedList();
        this.pendingWrites = new HashMap();
        this.handler = handler;
        this.parser = parser;
    }

    /**
     * Only the first call's handler and parser are used; later calls return the same instance and
     * ignore their arguments.
     */
    public static NetConnection getInstance(ConnectionHandler handler, ResponseParser parser) {
        if (instance == null) {
            synchronized (NetConnection.class) {
                if (instance == null) {
                    instance = new NetConnection(handler, parser);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized with stop and the loop's finally block. If the connect cannot be started, the
     * connection is closed, notifyClosed runs on the caller's thread and no loop is submitted;
     * otherwise run is submitted to the cached pool.
     */
    public synchronized void start(SocketAddress address) {
        Logger.log("NetConnection", "startNetworkLoop");
        if (selector == null) {
            Logger.log("NetConnection", "Selector.open");
            try {
                selector = Selector.open();
            } catch (IOException e) {
                // A failed Selector.open leaves selector null and reaches the caller unchecked.
                throw sneakyThrow(e);
            }
        }
        try {
            initiateConnection(address);
        } catch (Exception e2) {
            Logger.log("NetConnection", e2.getMessage(), e2);
            onConnectionClosed();
            handler.notifyClosed();
            return;
        }
        mFuture = executor.submit(this);
        if (mFuture == null) {
            Logger.log("NetConnection", "start but mFuture == null!!! ");
        }
    }

    /**
     * Interrupts the loop thread and closes the socket and selector here, so that a start right
     * after this one keeps its own. The stopped loop then ends without closing or reporting.
     */
    public synchronized void stop() {
        Logger.log("NetConnection", "stopNetworkLoop");
        if (mFuture != null) {
            Logger.log("NetConnection", "mFuture!=null");
            mFuture.cancel(true);
            Logger.log("NetConnection", "mFuture.cancel(true)");
            mFuture = null;
            // Timeouts are dropped here because the stopped loop's finally block sees a changed
            // selector and skips its own cleanup.
            clearTimeEvents();
            onConnectionClosed();
        }
    }

    private void initiateConnection(SocketAddress address) {
        Logger.log("NetConnection", "initiateConnection");
        if (socketChannel != null && socketChannel.isConnectionPending()) {
            Logger.log("NetConnection", "socketChannel.isConnectionPending,ignore try to connection RemoteServer");
            return;
        }
        try {
            // An older open channel is closed before the field is replaced.
            if (socketChannel != null && socketChannel.isOpen()) {
                socketChannel.close();
            }
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            // A non-blocking connect usually returns before the handshake ends; completion is
            // picked up when the selector reports OP_CONNECT and finishConnection runs.
            socketChannel.connect(address);
            synchronized (pendingChanges) {
                // Type 1 asks the loop to register the channel; this is queued rather than done
                // here because register can block while another thread is inside select.
                pendingChanges.add(new PendingChange(socketChannel, 1, SelectionKey.OP_CONNECT));
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void finishConnection(SelectionKey key) {
        Logger.log("NetConnection", "finishConnection");
        boolean connectSucc = true;
        SocketChannel socketChannel = (SocketChannel) key.channel();
        try {
            // In non-blocking mode, false means the connect is still in progress, and that case is
            // reported as notifyClosed.
            connectSucc = socketChannel.finishConnect();
            if (connectSucc) {
                handler.notifyConnected(socketChannel);
            } else {
                handler.notifyClosed();
            }
        } catch (IOException e) {
            Logger.log("NetConnection", e.getMessage(), e);
            key.cancel();
            handler.notifyClosed();
            return;
        }
        // Reached whenever finishConnect returned without throwing. Interest becomes write-only,
        // so messages queued before the connect completed are flushed; writePending switches to
        // OP_READ once the queue is empty.
        key.interestOps(SelectionKey.OP_WRITE);
    }

    /**
     * Callable from any thread. A null channel throws ClosedChannelException unchecked; otherwise
     * the message is appended to the channel's queue, and a type 2 change re-arms OP_WRITE so
     * writePending picks it up.
     */
    public void send(SocketChannel socketChannel, PushMessage message) {
        Logger.log("NetConnection", "send : message = " + message.toString());
        if (socketChannel == null) {
            throw sneakyThrow(new ClosedChannelException());
        }
        synchronized (pendingChanges) {
            pendingChanges.add(new PendingChange(socketChannel, 2, SelectionKey.OP_WRITE));
            synchronized (pendingWrites) {
                List l = (List) pendingWrites.get(socketChannel);
                if (l == null) {
                    l = new ArrayList();
                    pendingWrites.put(socketChannel, l);
                }
                l.add(message);
            }
        }
        // Breaks a select(1000) that is already blocking, so the queued change is applied at once
        // instead of up to a second later.
        selector.wakeup();
    }

    /**
     * Selector loop. Any exit, whether by interrupt, a closed selector or any exception, runs the
     * finally block, which drops all timeouts, closes the connection and calls notifyClosed
     * exactly once per run, unless stop() has already closed this loop's selector.
     */
    @Override
    public void run() {
        Logger.log("NetConnection", "begin select run  loop");
        // Captured once so the finally block can tell whether this loop's selector is still the
        // current one.
        Selector loopSelector = selector;
        try {
            while (true) {
                Logger.log("NetConnection", "NetConnection loop once go " + Thread.currentThread().toString());
                // Queued changes are applied under the lock and the list is then cleared, so a
                // type other than 1 or 2 is dropped unhandled.
                synchronized (pendingChanges) {
                    Iterator iterator = pendingChanges.iterator();
                    while (iterator.hasNext()) {
                        PendingChange pendingChange = (PendingChange) iterator.next();
                        switch (pendingChange.type) {
                            case 2:
                                SelectionKey key = pendingChange.channel.keyFor(selector);
                                if (key != null) {
                                    key.interestOps(pendingChange.ops);
                                }
                                // falls through: the channel is registered with the new interest set as well
                            case 1:
                                // For a channel already registered with this selector, register
                                // replaces its interest set and returns the existing key, so a
                                // type 2 change to OP_WRITE drops OP_READ until writePending
                                // restores it.
                                pendingChange.channel.register(selector, pendingChange.ops);
                                break;
                        }
                    }
                    pendingChanges.clear();
                }

                // Checked after applying changes and before blocking; stop both interrupts the
                // thread and nulls selector, and either one ends the loop here.
                if (Thread.currentThread().isInterrupted() || selector == null) {
                    Logger.log("NetConnection", "Thread.currentThread().isInterrupted()");
                    return;
                }
                // Waits at most 1000 ms, so timeouts are checked about once a second even with no
                // traffic.
                int i = selector.select(1000);
                // Runs after every select, whether or not any key is ready.
                processTimeEvents();

                if (i != 0) {
                    Iterator iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        SelectionKey key = (SelectionKey) iterator.next();
                        // Removed by hand because the selector does not clear its selected-key set
                        // itself; a key left there would be handled again on the next pass.
                        iterator.remove();
                        if (!key.isValid()) {
                            Logger.log("NetConnection", "key is not valid");
                        } else if (key.isConnectable()) {
                            finishConnection(key);
                        } else if (key.isReadable()) {
                            receiveData(key);
                        } else if (key.isWritable()) {
                            writePending(key);
                        }
                    }
                }
            }
        } catch (ClosedChannelException e) {
            // receiveData throws this at end of stream, so that case also ends the loop here and
            // the finally block reports it.
            Logger.log("NetConnection", e.getMessage(), e);
            return;
        } catch (InterruptedIOException e) {
            Logger.log("NetConnection", e.getMessage(), e);
            Thread.currentThread().interrupt();
            return;
        } catch (IOException e) {
            Logger.log("NetConnection", e.getLocalizedMessage(), e);
            return;
        } catch (Exception e) {
            Logger.log("NetConnection", e.getLocalizedMessage(), e);
            return;
        } finally {
            Logger.log("NetConnection", "run finally before connectionClosed");
            boolean current;
            // Same monitor as start, stop and onConnectionClosed, so the comparison and the close
            // cannot interleave with a concurrent start or stop; notifyClosed is then called
            // outside the monitor.
            synchronized (this) {
                current = selector == loopSelector;
                if (current) {
                    clearTimeEvents();
                    onConnectionClosed();
                }
            }
            if (current) {
                handler.notifyClosed();
            }
        }
    }

    /**
     * Same effect as removeAllTimeEvents, used by stop and by the loop's finally block.
     */
    private void clearTimeEvents() {
        Logger.log("NetConnection", "removeAllTimeEvent");
        synchronized (timeEvents) {
            timeEvents.clear();
        }
    }

    /**
     * Reads until the channel has nothing more or the buffer is full; a full buffer makes read
     * return 0. Example: with 1.5 MiB waiting, this call hands 1,048,576 bytes to the parser, and
     * the rest arrives on the next readable event.
     */
    private void receiveData(SelectionKey key) {
        try {
            Logger.log("NetConnection", new StringBuilder().append("receive data ").append(toString()).append(" ").append(Thread.currentThread().toString()).toString());
            SocketChannel socketChannel = (SocketChannel) key.channel();
            int readNum;
            int totalRead = 0;
            readBuffer.clear();
            while (true) {
                try {
                    readNum = socketChannel.read(readBuffer);
                    // At end of stream -1 is added as well, but that total is never used because
                    // the -1 branch below throws.
                    totalRead += readNum;
                    if (readNum == 0 || readNum == -1) {
                        break;
                    }
                } catch (IOException e) {
                    // Cancelled and closed before rethrowing, so the selector stops reporting this
                    // channel.
                    key.cancel();
                    socketChannel.close();
                    // The loop ends, which reports the close.
                    throw e;
                }
            }

            // At end of stream, any bytes read in this same call are discarded, the channel is
            // closed and the loop ends, which reports the close.
            if (readNum == -1) {
                key.channel().close();
                key.cancel();
                throw new ClosedChannelException();
            } else if (totalRead > 0) {
                handleResponse(this.readBuffer, totalRead);
            }
        } catch (IOException e) {
            // Rethrown unchecked, so run's IOException handler ends the loop.
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses on the loop thread and passes the resulting list to the handler, so notifyMessages
     * finishes before the next select.
     */
    private void handleResponse(ByteBuffer readBuffer, int totalRead) {
        List messagesList;
        Logger.log("NetConnection", String.format("handleResponse read num:%d", totalRead));
        messagesList = parser.parse(readBuffer, totalRead);
        handler.notifyMessages(messagesList);
    }

    /**
     * Writes queued messages head first for as long as the socket accepts whole messages. Example:
     * if the socket takes 3000 bytes of a 5000-byte message, the remaining 2000 go into
     * partialWrites and the loop breaks with OP_WRITE still set. The next writable event writes
     * those 2000 bytes from the saved buffer instead of encoding the message again.
     */
    private void writePending(SelectionKey key) {
        try {
            Logger.log("NetConnection", "write");
            SocketChannel ch = (SocketChannel) key.channel();
            synchronized (pendingWrites) {
                List l;
                l = (List) pendingWrites.get(ch);
                while (l != null && !l.isEmpty()) {
                    PushMessage message = (PushMessage) l.get(0);
                    // A retry after a partial write goes on with the bytes that are left.
                    ByteBuffer buffer = (ByteBuffer) partialWrites.remove(ch);
                    if (buffer == null) {
                        buffer = message.toByteBuffer();
                    }
                    try {
                        ch.write(buffer);
                    } catch (IOException e) {
                        Logger.log("NetConnection", e.getLocalizedMessage(), e);
                        key.cancel();
                        if (ch != null) {
                            ch.close();
                        }
                        // The channel's queue is dropped and the loop ends, which reports the close.
                        pendingWrites.remove(ch);
                        throw e;
                    }

                    if (buffer.remaining() > 0) {
                        Logger.log("NetConnection", "write buffer.remaining() > 0");
                        partialWrites.put(ch, buffer);
                        break;
                    }

                    // Reported only after every byte of the message is written, still under the
                    // pendingWrites lock, and the message is removed from the queue after the
                    // callback.
                    handler.notifySent(message, true);
                    l.remove(0);
                }
                // Read interest replaces write interest only once the queue is empty; while a
                // message is partly written, interest stays on OP_WRITE.
                if (l == null || l.isEmpty()) {
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Synchronized with start, stop and the loop's finally block. It closes and nulls the socket
     * and the selector, empties pendingChanges and resets the parser. An exception is only logged,
     * so when an earlier close throws, the later steps are skipped.
     */
    private synchronized void onConnectionClosed() {
        Logger.log("NetConnection", "connectionClosed");
        try {
            if (socketChannel != null) {
                Logger.log("NetConnection", "connectionClosed socketChannel close");
                socketChannel.close();
                socketChannel = null;
            }
            if (selector != null && selector.isOpen()) {
                selector.close();
                selector = null;
                Logger.log("NetConnection", "selector close()");
            }
            if (!pendingChanges.isEmpty()) {
                Logger.log("NetConnection", "connectionClosed pendingChanges.clear");
                pendingChanges.clear();
            }
            parser.reset();
        } catch (Exception e) {
            Logger.log("NetConnection", e.getMessage(), e);
        }
    }

    /**
     * Fires onTimeOut(eventId, true) for each event whose stamp has passed and removes it.
     * Example: an event added at 10,000 ms with delayTime 5000 gets stamp 15,000 and fires on the
     * first pass after that, which with select(1000) can be about a second late. The callback runs
     * on the loop thread while timeEvents is locked.
     */
    private void processTimeEvents() {
        synchronized (timeEvents) {
            long currentTimeStamp = System.currentTimeMillis();
            Iterator iterator = null;
            ResponseTimeOutEvent timeOutEvent = null;
            iterator = timeEvents.iterator();
            while (iterator.hasNext()) {
                timeOutEvent = (ResponseTimeOutEvent) iterator.next();
                if (timeOutEvent.timeoutStamp < currentTimeStamp) {
                    Logger.log("NetConnection", String.format("proccessTimeEvent eventId:%s,timeOutEvent.callback timeoutStamp:%s"
                            , timeOutEvent.eventId, timeOutEvent.timeoutStamp));
                    // callbackNotified keeps the same event object from getting a second callback.
                    if (timeOutEvent.callback != null
                            && timeOutEvent.callbackNotified == false) {
                        timeOutEvent.callback.onTimeOut(timeOutEvent.eventId, true);
                        timeOutEvent.callbackNotified = true;
                    }
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Stamps the event with now plus delayTime, overwriting any earlier stamp; adding the same
     * event twice keeps two entries.
     */
    @Override
    public void addTimeEvent(ResponseTimeOutEvent timeOutEvent) {

        synchronized (timeEvents) {
            Logger.log("NetConnection", String.format("addTimeEvent TimeEvent eventId:%s,delayTime:%d", timeOutEvent.eventId, timeOutEvent.delayTime));
            timeOutEvent.timeoutStamp = System.currentTimeMillis() + timeOutEvent.delayTime;
            timeEvents.add(timeOutEvent);
        }
    }

    /**
     * Removes every entry whose eventId equals the given one, duplicates included; an id with no
     * match changes nothing.
     */
    @Override
    public void removeTimeEvent(String eventId) {
        synchronized (timeEvents) {
            Logger.log("NetConnection", "removeResponseTimeOutEvent: eventId:" + eventId);
            ResponseTimeOutEvent timeOutEvent = null;
            Iterator iterator = timeEvents.iterator();
            while (iterator.hasNext()) {
                timeOutEvent = (ResponseTimeOutEvent) iterator.next();
                if (timeOutEvent.eventId.equals(eventId)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Builds the event from the message, so its reply can later cancel it by event id through
     * onResponse.
     */
    @Override
    public void addResponseTimeEvent(PushMessage message) {
        this.addTimeEvent(ResponseTimeOutEvent.fromMessage(message));
    }

    /**
     * A reply that arrives before its stamp passes removes the event, so its timeout does not
     * fire.
     */
    @Override
    public void onResponse(PushMessage reply) {
        removeTimeEvent(reply.getEventId());
    }

    @Override
    public void removeAllTimeEvents() {
        synchronized (timeEvents) {
            Logger.log("NetConnection", "removeAllTimeOutEvent");
            timeEvents.clear();
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the original exception is thrown as it is.
        // Callers write throw sneakyThrow(e) only to satisfy the compiler, since this method never
        // returns normally.
        throw (T) thrown;
    }
}
