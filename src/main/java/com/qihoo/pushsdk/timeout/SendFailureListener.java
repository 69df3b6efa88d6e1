/*
 * Receives the exception from a failed send.
 */
package com.qihoo.pushsdk.timeout;

public interface SendFailureListener {
    void onException(Exception e);
}
