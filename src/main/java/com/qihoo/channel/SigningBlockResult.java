package com.qihoo.channel;

import java.nio.ByteBuffer;

/**
 * A pair found in the signing block: its offset in the file (0 when not found) and its bytes.
 */
public class SigningBlockResult {
    public final long offset;
    /**
     * ApkBlockReader leaves this null exactly when the offset is 0.
     */
    public final ByteBuffer buffer;

    public SigningBlockResult(long offset, ByteBuffer buffer) {
        this.offset = offset;
        this.buffer = buffer;
    }
}
