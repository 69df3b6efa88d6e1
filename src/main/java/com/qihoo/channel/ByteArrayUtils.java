/*
 * Byte-array helpers for the channel reader: a Knuth-Morris-Pratt search for a byte pattern, and
 * conversion of four little-endian bytes into an int.
 */
package com.qihoo.channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 字节处理类
 */
public class ByteArrayUtils {

    public static int indexOf(byte[] haystack, byte[] needle) {
        if (haystack.length == 0) {
            return -1;
        }

        int h = 0;
        int n = 0;

        // Pre-calculate partial match table
        int[] prefix = prefixTable(needle);

        // Search through haystack, using the match table to speed things up
        while (h < haystack.length) {
            // On a mismatch n falls back to the longest matched prefix that is also a suffix, so h
            // never moves backward; for needle {1,2,1,3}, prefix is {0,0,1,0}, and a mismatch
            // after matching 1,2,1 resumes at n = 1.
            while (n > 0 && needle[n] != haystack[h]) {
                n = prefix[n - 1];
            }

            if (needle[n] == haystack[h]) {
                n++;
            }

            if (n == needle.length) {
                // h is the index of the last matched byte, so the match starts needle.length - 1
                // bytes earlier.
                return h - needle.length + 1;
            }

            h++;
        }

        return -1;
    }

    private static int[] prefixTable(byte[] needle) {
        int[] prefix = new int[needle.length];
        int i = 1;
        int len = 0;

        while (i < needle.length) {
            // len is the length of the longest proper prefix of needle ending at i, and it is
            // shortened through earlier entries until the next byte can extend it.
            while (len > 0 && needle[len] != needle[i]) {
                len = prefix[len - 1];
            }

            if (needle[len] == needle[i]) {
                len++;
            }

            prefix[i] = len;
            i++;
        }

        return prefix;
    }

    public static int toIntLittleEndian(byte[] bytes) {
        // Callers pass exactly four bytes; for example, {1,0,0,0} reads as 1.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // 如果把这行去掉就是大端模式
        b.put(bytes, 0, bytes.length);
        ((Buffer) b).flip(); //need flip
        return b.getInt();
    }
}
