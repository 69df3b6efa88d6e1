/*
 * Checks that the default codec is the int codec, and that both codecs turn values into byte
 * arrays and back, including decoding at the other width.
 */
package com.qihoo.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Both codecs in the byte order that the VM picks. */
public class ByteCodecTest {

    @Test
    public void intAndLongCodecs() {
        assertTrue(ByteCodec.getInstance() instanceof ByteCodec.IntCodec);
        ByteCodec ints = new ByteCodec.IntCodec();
        // 0xfffffffe fits in four bytes: read back as a signed int it is -2, and read back as a
        // long it stays 4294967294.
        byte[] four = ints.encode(0xfffffffeL, 4);
        assertEquals(4, four.length);
        assertEquals(-2, ints.decodeInt(four));
        assertEquals(0xfffffffeL, ints.decodeLong(four));
        assertEquals(0x01, ints.encode(1, 4)[0]);

        ByteCodec longs = new ByteCodec.LongCodec();
        byte[] eight = longs.encode(0x1122334455667788L, 8);
        assertEquals(0x1122334455667788L, longs.decodeLong(eight));
        // Decoding an int from the eight-byte array yields the low half, 0x55667788.
        assertEquals(0x55667788, longs.decodeInt(eight));
    }
}
