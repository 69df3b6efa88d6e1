package com.qihoo.gamecenter.sdk.common.crypto;

/**
 * The key of the account API's protected "parad" parameter (AES-128).
 */
public class CryptoKey {
    public static String getKey() {
        // AES-128 needs 16 key bytes, and this string is 16 ASCII characters.
        return "account-api-key!";
    }
}
