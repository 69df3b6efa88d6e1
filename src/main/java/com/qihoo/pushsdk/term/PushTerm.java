package com.qihoo.pushsdk.term;

/**
 * An app registered for pushes: app id and register id, and whether the server has bound it
 * (STATE_BOUND) or not (STATE_UNBOUND).
 */
public class PushTerm {
    public static final int STATE_UNBOUND = 0;
    public static final int STATE_BOUND = 1;

    /**
     * appId is the registry's key.
     */
    private final String appId;
    private final String registerId;
    /**
     * Volatile: the registry sets it under its lock, but it may be read without the lock.
     */
    private volatile int registerState = STATE_UNBOUND;

    public PushTerm(String appId, String registerId) {
        this.appId = appId;
        this.registerId = registerId;
    }

    public String getAppId() {
        return appId;
    }

    public String getRegisterId() {
        return registerId;
    }

    public int getRegisterState() {
        return registerState;
    }

    public void setRegisterState(int registerState) {
        this.registerState = registerState;
    }
}
