/*
 * Accumulates received bytes and cuts out each complete length-prefixed frame, keeping any
 * trailing partial frame for the next parse call. parse and reset are synchronized because they
 * share that buffer.
 */
package com.qihoo.pushsdk.stack;

import com.qihoo.pushsdk.callback.ResponseParser;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.message.PushMessageItem;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads frames in PushMessage's layout from the bytes received; a partial frame waits for the
 * rest.
 */
public class PushMessageCodec implements ResponseParser {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Override
    public synchronized List parse(ByteBuffer buffer, int count) {
        // Appends the first count bytes of the backing array after any bytes left over from the
        // previous call.
        pending.write(buffer.array(), buffer.arrayOffset(), count);
        ByteBuffer data = ByteBuffer.wrap(pending.toByteArray());
        List<PushMessage> messages = new ArrayList<PushMessage>();
        // A frame is taken only when its 4-byte length prefix and that many following bytes are
        // all present; for example, 10 bytes with a prefix of 8 leave only 6 after it, so they
        // wait.
        while (data.remaining() >= 4 && data.remaining() - 4 >= data.getInt(data.position())) {
            int end = data.position() + 4 + data.getInt();
            messages.add(decode(data));
            // Jumping to the end computed from the prefix keeps parsing aligned even if decode
            // reads fewer bytes than the frame declares.
            data.position(end);
        }
        pending.reset();
        // Only the unconsumed tail is kept for the next call.
        pending.write(data.array(), data.position(), data.remaining());
        return messages;
    }

    private static PushMessage decode(ByteBuffer data) {
        PushMessage message = new PushMessage(data.get());
        for (int fields = data.getShort(); fields > 0; fields--) {
            String key = new String(bytes(data, data.getShort()), StandardCharsets.UTF_8);
            message.put(key, new String(bytes(data, data.getInt()), StandardCharsets.UTF_8));
        }
        for (int items = data.getShort(); items > 0; items--) {
            message.getItems().add(new PushMessageItem(bytes(data, data.getInt())));
        }
        return message;
    }

    private static byte[] bytes(ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }

    @Override
    public synchronized void reset() {
        pending.reset();
    }
}
