/*
 * Resolves the host once, then tests reachability with time-to-live 1, 2 and so on, each with a
 * one-second limit, logging a star for each silent hop.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.HostItem;

import java.net.InetAddress;

/** Probes the host with growing time-to-live until it answers: the hops it takes, up to 30. */
public class TraceRouteItem extends HostItem {
    public TraceRouteItem(String address) {
        super(address);
    }

    @Override
    protected String name() {
        return "traceroute " + host;
    }

    @Override
    protected boolean run() throws Exception {
        InetAddress target = InetAddress.getByName(host);
        for (int ttl = 1; ttl <= 30; ttl++) {
            // A null interface lets the system choose one. The first ttl that gets an answer is
            // logged as the hop count, e.g. an answer at ttl 4 logs "reached in 4 hops"; a host
            // that never answers takes about 30 seconds.
            if (target.isReachable(null, ttl, 1000)) {
                log("traceroute " + host + ": reached in " + ttl + " hops");
                return true;
            }
            log("traceroute " + host + ": hop " + ttl + " *");
        }
        return false;
    }
}
