/*
 * Asks the connectivity service for the active network and logs its type name and state, or
 * "none".
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.DiagnoseItem;

/** The active network and whether it is connected. */
public class NetworkInfoItem extends DiagnoseItem {
    @Override
    protected String name() {
        return "network";
    }

    @Override
    protected boolean run() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        log("network: " + (info == null ? "none" : info.getTypeName() + " " + info.getState()));
        // A network that exists but is still connecting or has disconnected fails the item, as
        // does having no network at all.
        return info != null && info.isConnected();
    }
}
