/*
 * Opens a TCP socket to the host and port with a 3-second connect limit, closes it at once, and
 * logs the time taken in milliseconds.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.HostItem;

import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection to the host's port, and how long it took. */
public class TcpItem extends HostItem {
    public TcpItem(String address) {
        super(address);
    }

    @Override
    protected String name() {
        return "tcp " + host + ":" + port;
    }

    @Override
    protected boolean run() throws Exception {
        long start = System.nanoTime();
        // Try-with-resources closes the socket even when connect throws; a refused or timed-out
        // connect leaves run by exception, so the log line and true follow only a successful
        // connect.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
        }
        log("tcp " + host + ":" + port + ": connected in " + (System.nanoTime() - start) / 1000000 + " ms");
        return true;
    }
}
