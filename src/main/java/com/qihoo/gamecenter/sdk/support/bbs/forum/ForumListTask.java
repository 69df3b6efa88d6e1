/*
 * Background task that builds the forum list URL from the app key returned by
 * DensityUtil.getAppKey and returns the raw response body from NetClient.get as a string, ignoring
 * the params passed to runTask.
 */
package com.qihoo.gamecenter.sdk.support.bbs.forum;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.common.task.BaseTask;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;

public class ForumListTask extends BaseTask<String, String> {
	

    @Override
	protected String runTask(String... params) {
		String url = String.format("https://game-center.example/mobile/forum.json?app_key=%1$s",
				DensityUtil.getAppKey(context));
		String resultStr = NetClient.get(context, url);
		return resultStr;
	}
	
    public ForumListTask(Context context, Intent intent) {
        super(context, intent);
    }
    
}
