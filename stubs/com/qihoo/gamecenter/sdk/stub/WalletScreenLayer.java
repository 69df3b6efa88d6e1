/*
 * Stand-in for the billing service's wallet page (function 1030; the service is not rebuilt): it
 * shows whose wallet it is; back closes it.
 */
package com.qihoo.gamecenter.sdk.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

public class WalletScreenLayer implements PluginLayers.PluginLayer {

	@Override
	public void run(final ActivityHost host, Intent intent) {
		final Activity activity = (Activity) host;
		((ControllableActivity) host).setActivityControl(new BaseControl(host) {
			@Override
			public void onCreateControl(Bundle savedInstanceState) {
				TextView wallet = new TextView(activity);
				wallet.setText("钱包：" + UserSession.getAccount());
				activity.setContentView(wallet);
			}
		});
	}
}
