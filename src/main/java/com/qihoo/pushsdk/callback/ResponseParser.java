package com.qihoo.pushsdk.callback;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Turns the bytes read into whole frames, keeping a partial frame for the next read.
 */
public interface ResponseParser {
    /** The frames completed by the first count bytes of the buffer. */
    List parse(ByteBuffer buffer, int count);

    /**
     * Drops the buffered bytes of any partial frame.
     */
    void reset();
}
