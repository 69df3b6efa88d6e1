package com.qihoo.channel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Finds the APK signing block through the end of central directory and the pairs in it. Each
 * pair is a little-endian 8-byte length, a 4-byte ID and the value.
 */
public class ApkBlockReader implements ChannelConstants {

    /** With a channel pair: its offset, and the whole block's pairs (the V2 pair among them). */
    public static SigningBlockResult readChannelBlock(RandomAccessFile raf) throws IOException {
        // The offset is the channel pair's, but the bytes are every pair from the start of the
        // block.
        long[] found = findPair(raf, CHANNEL_SIGNING_MAGIC);
        return found == null ? new SigningBlockResult(0, null)
                : new SigningBlockResult(found[0], ByteBuffer.wrap(read(raf, found[1], (int) found[2])));
    }

    /** With a V2 pair: its offset and its bytes, length and ID included. */
    public static SigningBlockResult readV2Block(RandomAccessFile raf) throws IOException {
        long[] found = findPair(raf, V2_SIGNING_MAGIC);
        return found == null ? new SigningBlockResult(0, null)
                : new SigningBlockResult(found[0], ByteBuffer.wrap(read(raf, found[0], (int) found[3])));
    }

    /** {pair offset, pairs start, pairs length, pair length} of the pair with the ID; null when none. */
    private static long[] findPair(RandomAccessFile raf, byte[] id) throws IOException {
        long centralDirectory = centralDirectoryOffset(raf);
        // The block's 24-byte footer sits just before the central directory. A smaller offset
        // leaves no room for it, and -1 means no EOCD was found.
        if (centralDirectory < 24) {
            return null;
        }
        byte[] footer = read(raf, centralDirectory - 24, 24);
        // Footer bytes 0 to 8 hold the block size, and bytes 8 to 24 hold the 16-byte magic.
        if (!Arrays.equals(Arrays.copyOfRange(footer, 8, 24), APK_SIGNING_BLOCK_MAGIC)) {
            return null;
        }
        long blockSize = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        // The size leaves out the block's leading 8-byte size field, so start is where the first
        // pair begins.
        long start = centralDirectory - blockSize;
        long end = centralDirectory - 24;
        if (blockSize < 24 || start < 0) {
            return null;
        }
        ByteBuffer pairs = ByteBuffer.wrap(read(raf, start, (int) (end - start))).order(ByteOrder.LITTLE_ENDIAN);
        while (pairs.remaining() >= 12) {
            int at = pairs.position();
            long length = pairs.getLong();
            byte[] pairId = new byte[4];
            pairs.get(pairId);
            // A length below 4 cannot hold the ID, and a length past the end of the area means a
            // corrupt block. Either one ends the search with null.
            if (length < 4 || length - 4 > pairs.remaining()) {
                return null;
            }
            if (Arrays.equals(pairId, id)) {
                // The length counts the ID and the value, so the whole pair adds the 8-byte length
                // field. A 12-byte value has length 16 and a pair length of 24.
                return new long[] {start + at, start, end - start, length + 8};
            }
            // Skip the value: the length less the 4 ID bytes already read.
            pairs.position(pairs.position() + (int) length - 4);
        }
        return null;
    }

    /** The central directory's offset from the end of central directory record; -1 when none. */
    private static long centralDirectoryOffset(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        // The EOCD is 22 bytes followed by a comment of up to 0xffff bytes, so the search runs
        // back from the end at most that far.
        for (long at = length - 22; at >= 0 && at >= length - 22 - 0xffff; at--) {
            ByteBuffer record = ByteBuffer.wrap(read(raf, at, 22)).order(ByteOrder.LITTLE_ENDIAN);
            if (record.getInt(0) == EOCD_MAGIC) {
                // Offset 16 holds the central directory's start as an unsigned 32-bit value.
                return record.getInt(16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static byte[] read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return bytes;
    }
}
