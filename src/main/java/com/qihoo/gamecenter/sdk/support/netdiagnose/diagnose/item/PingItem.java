/*
 * Looks up the host's address and tests reachability with a 3-second limit, then logs the elapsed
 * time or "no answer".
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.HostItem;

import java.net.InetAddress;

/** Whether the host answers, and how fast. */
public class PingItem extends HostItem {
    public PingItem(String address) {
        super(address);
    }

    @Override
    protected String name() {
        return "ping " + host;
    }

    @Override
    protected boolean run() throws Exception {
        long start = System.nanoTime();
        boolean reached = InetAddress.getByName(host).isReachable(3000);
        // The elapsed time includes the name lookup; nanoseconds divided by 1,000,000 give whole
        // milliseconds, so 2,500,000 ns logs as 2 ms.
        log("ping " + host + ": " + (reached ? (System.nanoTime() - start) / 1000000 + " ms" : "no answer"));
        return reached;
    }
}
