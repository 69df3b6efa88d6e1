package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base;

/**
 * A check of one host, given as "host" or "host:port" (port 80 when none).
 */
public abstract class HostItem extends DiagnoseItem {
    protected final String host;
    protected final int port;

    protected HostItem(String address) {
        // The last colon splits the address: "a:b:443" gives host "a:b" and port 443. A port that
        // is not a number throws.
        int colon = address.lastIndexOf(':');
        host = colon < 0 ? address : address.substring(0, colon);
        port = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
    }
}
