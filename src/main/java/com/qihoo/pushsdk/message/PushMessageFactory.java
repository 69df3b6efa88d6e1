/*
 * Builds the client's outgoing frames, each stamped with an "id" field from one process-wide
 * counter, so that a reply or a timeout can be matched to its request through getEventId.
 */
package com.qihoo.pushsdk.message;

import com.qihoo.pushsdk.dispatch.PushConfig;
import com.qihoo.pushsdk.term.PushTerm;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The client's requests, each with a fresh id.
 */
public class PushMessageFactory {
    /**
     * AtomicLong lets several threads create requests without sharing an id; the first id is 1.
     */
    private static final AtomicLong nextId = new AtomicLong(1);

    private static PushMessage request(byte type) {
        return new PushMessage(type).put("id", String.valueOf(nextId.getAndIncrement()));
    }

    public static PushMessage createPing() {
        return request(PushMessage.PING);
    }

    public static PushMessage createAck(String ack) {
        return request(PushMessage.ACK).put("ack", ack);
    }

    public static PushMessage createBind(PushTerm term, PushConfig config) {
        // A null config sends an empty heartbeat field.
        return request(PushMessage.BIND).put("appid", term.getAppId()).put("regid", term.getRegisterId())
                .put("heartbeat", config == null ? "" : String.valueOf(config.getHeartbeatRate()));
    }

    public static PushMessage createUnbind(PushTerm term) {
        return request(PushMessage.UNBIND).put("appid", term.getAppId()).put("regid", term.getRegisterId());
    }
}
