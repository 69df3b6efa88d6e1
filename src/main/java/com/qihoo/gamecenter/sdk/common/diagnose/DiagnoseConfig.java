package com.qihoo.gamecenter.sdk.common.diagnose;

/**
 * What a network diagnosis checks.
 */
public class DiagnoseConfig {
    /**
     * Callers of a diagnosis implement this to supply the hosts it checks.
     */
    public interface Callback {
        /** The hosts to check, each "host" or "host:port". */
        String[] getHosts();
    }
}
