package com.qihoo.pushsdk.message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A frame of the push protocol. On the wire, big-endian: int length of the rest, byte type,
 * short field count, per field (short key length, key, int value length, value, UTF-8), short
 * item count, per item (int payload length, payload). A request's "id" field comes back in the
 * reply that answers it.
 */
public class PushMessage {
    public static final byte BIND = 1;
    public static final byte BIND_ACK = 2;
    public static final byte UNBIND = 3;
    public static final byte UNBIND_ACK = 4;
    public static final byte PING = 5;
    public static final byte PONG = 6;
    public static final byte PUSH = 7;
    public static final byte ACK = 8;

    private final byte type;
    /**
     * Insertion order is kept, so fields are written in the order they were put. A repeated key
     * replaces its value in place.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<PushMessageItem> items = new ArrayList<PushMessageItem>();

    public PushMessage(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    /**
     * Returns this for chaining. The same key put twice keeps the last value.
     */
    public PushMessage put(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public List<PushMessageItem> getItems() {
        return items;
    }

    /** The id that a request's timeout and its reply share. */
    public String getEventId() {
        return getValue("id");
    }

    /** The whole frame, ready to write. */
    public ByteBuffer toByteBuffer() {
        List<byte[]> parts = new ArrayList<byte[]>();
        // Type byte, field-count short and item-count short. Example: a PING with field id="1" has
        // size 5 + (2+2+4+1) = 14, so the buffer is 18 bytes and starts with the int 14.
        int size = 1 + 2 + 2;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            byte[] key = field.getKey().getBytes(StandardCharsets.UTF_8);
            // A null value is sent as the text "null".
            byte[] value = String.valueOf(field.getValue()).getBytes(StandardCharsets.UTF_8);
            parts.add(key);
            parts.add(value);
            // Key lengths and both counts are written as shorts, so each must stay below 32768.
            size += 2 + key.length + 4 + value.length;
        }
        for (PushMessageItem item : items) {
            size += 4 + item.getPayload().length;
        }
        // The length prefix does not count its own 4 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 + size);
        buffer.putInt(size).put(type).putShort((short) fields.size());
        // parts holds key and value alternately, in the map's order.
        for (int i = 0; i < parts.size(); i += 2) {
            buffer.putShort((short) parts.get(i).length).put(parts.get(i));
            buffer.putInt(parts.get(i + 1).length).put(parts.get(i + 1));
        }
        buffer.putShort((short) items.size());
        for (PushMessageItem item : items) {
            buffer.putInt(item.getPayload().length).put(item.getPayload());
        }
        // After flip, the frame is readable from position 0 to its end.
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString() {
        return "PushMessage{type=" + type + ", fields=" + fields + ", items=" + items.size() + "}";
    }
}
