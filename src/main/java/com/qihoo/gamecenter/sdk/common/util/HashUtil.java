/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lower-case hex digits; null input is
 * hashed as the text "null".
 */
package com.qihoo.gamecenter.sdk.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text, lower-case hex.
 */
public class HashUtil {
    public static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff, and %02x pads 10
                // to 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
