/*
 * Hashes text or bytes with MD5 and renders the 16-byte digest as 32 lower-case hex characters;
 * text is hashed as its UTF-8 bytes.
 */
package com.qihoo.channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as lower-case hex.
 */
public class Md5Util {

    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so its absence becomes an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns byte -1 into 255, printed ff; %02x pads 10 to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
