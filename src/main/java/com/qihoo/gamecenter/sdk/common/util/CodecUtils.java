package com.qihoo.gamecenter.sdk.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The account API's parameter codec: URL-safe Base64 around AES (ECB, PKCS5 padding).
 */
public class CodecUtils {

    /** The bytes of URL-safe Base64 text; empty when it is not Base64. */
    public static byte[] decode(String text) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which becomes an empty array, so
            // callers check the length instead of catching.
            return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** The text, or "" when the data does not decrypt with the key. */
    public static String decrypt(byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
            // bytes; any other length fails here and gives "".
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
