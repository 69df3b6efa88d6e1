package com.qihoo.pushsdk.message;

/**
 * One item of a pushed message: the payload that the app receives.
 */
public class PushMessageItem {
    private final byte[] payload;

    public PushMessageItem(byte[] payload) {
        // The array is kept, not copied; changing it changes the item.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
