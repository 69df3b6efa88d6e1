/*
 * Reads the screen orientation flag from the launching intent and applies it to the host activity.
 * It then hands control of that activity to an InviteFriendSettingControl built from the same host
 * and intent.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.invitefriend.setting;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

/**
 * @Description: 邀请好友界面控制层
 */
public class InviteFriendSettingLayer implements PluginLayers.PluginLayer {

  private static final String TAG = "Plugin.InviteFriendSettingLayer";
  private Activity activity;
  private Intent intent;
  private boolean isLandscape;

  @Override
  public void run(ActivityHost activity, Intent data) {
    AppLogger.debug(TAG , "run Entry!");
    this.activity = (Activity) activity;
    this.intent = data;
    // A missing "screen_orientation" extra defaults to true, so isLandscape is true unless the
    // caller passes false.
    this.isLandscape = intent.getBooleanExtra("screen_orientation", true);
    RequestUtils.setScreenOrientation(this.isLandscape, this.activity);
    AppLogger.debug(TAG , "设置横竖屏" );
    // If the host is not a ControllableActivity, the cast throws. The error is logged and control
    // is not transferred.
    try {
      ControllableActivity controller = (ControllableActivity) this.activity;
      controller.setActivityControl(new InviteFriendSettingControl((ActivityHost) this.activity , this.intent));
    } catch (Exception e) {
      AppLogger.error(TAG, "", e);
    }
    AppLogger.debug(TAG , "转移控制权");
  }
}
