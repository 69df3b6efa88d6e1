package com.qihoo.pushsdk.timeout;

import com.qihoo.pushsdk.message.PushMessage;

import java.io.IOException;

/**
 * Deadlines for answers: an event fires its listener once when its answer is late.
 */
public interface ResponseTimeOutManager {
    /**
     * Adding may fail with IOException, which the caller must handle.
     */
    void addTimeEvent(ResponseTimeOutEvent event) throws IOException;

    void removeTimeEvent(String eventId);

    /**
     * Builds the message's deadline itself.
     */
    void addResponseTimeEvent(PushMessage message);

    void removeAllTimeEvents();

    /** An answer arrived: its request's event is cancelled. */
    void onResponse(PushMessage reply);
}
