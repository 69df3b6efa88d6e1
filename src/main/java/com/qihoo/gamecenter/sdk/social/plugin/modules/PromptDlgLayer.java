/*
 * Shows a single prompt dialog as the whole content of the host activity. run stores the host
 * activity and launch intent, sets the orientation from the "screen_orientation" extra (landscape
 * when the extra is absent), requests a window with no title, and installs a DlgControl. That
 * control later reads "dlg_type" from the same stored intent in its create callback, so run has to
 * come first. A back press reports "false" through the host callback and then closes the activity.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.promptdlg.OkDlgView;
import com.qihoo.gamecenter.sdk.social.plugin.promptdlg.PromptDlgView;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

public class PromptDlgLayer implements PluginLayers.PluginLayer {
	
	private Activity activity;
	private Intent intent;

	@Override
	public void run(ActivityHost activityHost, Intent intent) {
		
		this.activity = (Activity)activityHost;
		this.intent = intent;

		boolean isLandscape = intent.getExtras().getBoolean("screen_orientation", true);

		RequestUtils.setScreenOrientation(isLandscape, activity);
		
		// Window features must be requested before any content view is set, and the content view
		// is only set later in onCreateControl.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);

		// Only a host that is also a ControllableActivity can take the control. For any other host
		// the cast fails and is logged, and no dialog view is ever set.
		try {
			ControllableActivity ca = (ControllableActivity) activity;
			ca.setActivityControl(new DlgControl(activityHost));
		} catch (Exception e) {
			AppLogger.error("PromptDlgLayer", "", e);
		}
	}
	
	/**
	 * Lifecycle control that the host calls into. It reads the outer activity and intent, so it
	 * only works after run has stored them.
	 */
	private class DlgControl extends BaseControl {

		private View dlgView;

		public DlgControl(ActivityHost activityHost) {
			super(activityHost);
		}
		
		@Override
		public void onCreateControl(Bundle savedInstanceState) {
			super.onCreateControl(savedInstanceState);
			
			String dlgType = intent.getStringExtra("dlg_type");
			// Only the exact value "ok" selects OkDlgView. A missing, empty or different type
			// falls back to PromptDlgView.
			if (!TextUtils.isEmpty(dlgType) && dlgType.equals("ok")) {
				dlgView = new OkDlgView(activity, intent);
			} else {
				dlgView = new PromptDlgView(activity, intent);
			}
			activity.setContentView(dlgView);
		}
		
		@Override
		public void onActivityResultControl(int requestCode,
				int resultCode, Intent data) {
			super.onActivityResultControl(requestCode, resultCode, data);
		}

		@Override
		public void onPauseControl() {
			super.onPauseControl();
		}
		
		@Override
		public void onBackPressedControl() {
			// The value "false" goes to the host callback before finishing, so closing the dialog
			// with the back key is reported with that value.
			super.onBackPressedControl();
			((ControllableActivity) activity).execCallback("false");
			activity.finish();
		}
	}
}
