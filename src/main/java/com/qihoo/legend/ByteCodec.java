/*
 * Converts between a long value and a byte array. A byte order and a codec width are chosen once,
 * when the class loads. The order is little-endian when VmInfo reports native support and
 * big-endian otherwise. The width is 8 bytes (LongCodec) on the ART runtime and 4 bytes (IntCodec)
 * elsewhere. Callers share the chosen codec through getInstance.
 */
package com.qihoo.legend;

import com.qihoo.legend.memory.VmInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteCodec {
    static ByteCodec instance;
    static ByteOrder byteOrder;

    static {
        byteOrder = VmInfo.isNativeSupported() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        if (VmInfo.isArtRuntime()) {
            instance = new LongCodec();
        } else {
            instance = new IntCodec();
        }
    }

    public static ByteCodec getInstance() {
        return instance;
    }

    public abstract byte[] encode(long value, int size);

    public abstract long decodeLong(byte[] values);

    public abstract int decodeInt(byte[] values);

    static class IntCodec extends ByteCodec {
        @Override
        public byte[] encode(long value, int size) {
            // Only the low 32 bits of value are stored. size must be at least 4, or putInt throws
            // BufferOverflowException, and any extra bytes stay zero.
            return ByteBuffer.allocate(size).order(byteOrder).putInt((int) value).array();
        }

        @Override
        public long decodeLong(byte[] values) {
            // Masking with 0xFFFFFFFFL reads the four bytes as unsigned, so bytes FF FF FF FF
            // decode to 4294967295 rather than -1.
            return ByteBuffer.wrap(values).order(byteOrder).getInt() & 0xFFFFFFFFL;
        }

        @Override
        public int decodeInt(byte[] values) {
            return ByteBuffer.wrap(values).order(byteOrder).getInt();
        }
    }

    static class LongCodec extends ByteCodec {
        @Override
        public byte[] encode(long value, int size) {
            return ByteBuffer.allocate(size).order(byteOrder).putLong(value).array();
        }

        @Override
        public long decodeLong(byte[] values) {
            return ByteBuffer.wrap(values).order(byteOrder).getLong();
        }

        @Override
        public int decodeInt(byte[] values) {
            // Reads only the first four bytes of the array in the chosen order.
            return ByteBuffer.wrap(values).order(byteOrder).getInt();
        }
    }

}
