/*
 * Resolves the host and logs each address it gets. A lookup failure is thrown out of run rather
 * than answered with false, so any completed lookup counts as success.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.HostItem;

import java.net.InetAddress;

/** The host's addresses. */
public class DnsItem extends HostItem {
    public DnsItem(String address) {
        super(address);
    }

    @Override
    protected String name() {
        return "dns " + host;
    }

    @Override
    protected boolean run() throws Exception {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            log("dns " + host + ": " + address.getHostAddress());
        }
        return true;
    }
}
