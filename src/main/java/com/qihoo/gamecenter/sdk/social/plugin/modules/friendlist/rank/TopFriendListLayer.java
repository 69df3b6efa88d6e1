/*
 * Prepares the hosting activity for the friend ranking screen: it applies the orientation from the
 * intent's screen_orientation extra, then hands control to a new FriendRankControl built from the
 * same host and intent. The host passed to run must also be an Activity.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

public class TopFriendListLayer implements PluginLayers.PluginLayer {

	private boolean isLand;
	private Activity activity;
	private Intent intent;
	@Override
	public void run(ActivityHost activityHost, Intent intent) {
		activity = (Activity) activityHost;
		this.intent = intent;
		// Defaults to true when the extra is absent, unlike the adapters, whose default is false.
		isLand = intent.getBooleanExtra("screen_orientation", true);
		RequestUtils.setScreenOrientation(isLand, activity);
		AppLogger.debug("Plugin.TopFriendListLayer", "设置横竖屏");

		// A host that is not a ControllableActivity, or a failing control constructor, is only
		// logged, and run returns normally.
		try {
			((ControllableActivity) activity)
					.setActivityControl(new FriendRankControl(
							(ActivityHost) activity, intent));
		} catch (Exception e) {
			AppLogger.error("Plugin.TopFriendListLayer", "",
					e);
		}
		AppLogger.debug("Plugin.TopFriendListLayer", "转移控制权");
	}
}
