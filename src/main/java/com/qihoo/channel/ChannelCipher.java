package com.qihoo.channel;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The channel name is DES-encrypted (ECB, PKCS5 padding) with an 8-byte key.
 */
public class ChannelCipher {

    /** The name, or null when the data is missing or does not decrypt with the key. */
    public static String decrypt(byte[] data, String key) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec uses the key's first 8 bytes and throws when there are fewer; that
            // failure also returns null.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a short key, a wrong key or bad padding, is logged and reported
            // as null.
            DebugLog.warn("Cipher", String.valueOf(e));
            return null;
        }
    }
}
