/*
 * Sends a request for the root path over plain HTTP to the host's port, with 3-second connect and
 * read limits, and logs the status code.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.HostItem;

import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP request to the host's root: its status. */
public class HttpItem extends HostItem {
    public HttpItem(String address) {
        super(address);
    }

    @Override
    protected String name() {
        return "http " + host + ":" + port;
    }

    @Override
    protected boolean run() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port, "/").openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        int status = conn.getResponseCode();
        conn.disconnect();
        log("http " + host + ":" + port + ": status " + status);
        // Any status below 500 passes, so a 404 or a redirect still shows that the server
        // answered; only server errors fail the item.
        return status < 500;
    }
}
