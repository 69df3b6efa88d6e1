package com.qihoo.pushsdk.timeout;

import com.qihoo.pushsdk.message.PushMessage;

/**
 * A deadline: eventId, the delay from when it is added, and the listener to tell when it passes.
 */
public class ResponseTimeOutEvent {
    public static final String CONNECT_EVENT_ID = "connect";
    /** The delay of events made from a message alone. */
    public static final long DEFAULT_DELAY = 10000;

    public interface ResponseTimeOutListener {
        void onTimeOut(String eventId, boolean isTimeOut);
    }

    public final String eventId;
    public final long delayTime;
    /**
     * The constructors leave this at 0, so an event reads as unscheduled until a stamp is set.
     */
    public long timeoutStamp;
    public final ResponseTimeOutListener callback;
    /**
     * Starts false, for a listener that is told once.
     */
    public boolean callbackNotified;

    public ResponseTimeOutEvent(String eventId, long delayTime, ResponseTimeOutListener callback) {
        this.eventId = eventId;
        this.delayTime = delayTime;
        this.callback = callback;
    }

    /** Waits for the answer to the message. */
    public ResponseTimeOutEvent(PushMessage message, long delayTime, ResponseTimeOutListener callback) {
        // A null message throws NullPointerException here, before the other constructor runs.
        this(message.getEventId(), delayTime, callback);
    }

    /**
     * Named by the message's event id, waits DEFAULT_DELAY (10000), and carries a null listener.
     */
    public static ResponseTimeOutEvent fromMessage(PushMessage message) {
        return new ResponseTimeOutEvent(message, DEFAULT_DELAY, null);
    }
}
