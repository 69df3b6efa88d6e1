/*
 * run casts the host to both Activity and ControllableActivity, so it works only in a host that is
 * both. The buttons are built later, when the host forwards onCreateControl. Each choice answers
 * the caller through execCallback and then finishes the activity.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.support.bbs.BbsHelper;

/**
 * The exit screen (function 2050): back, forum or exit, answered as {"which":0|1|2}; the forum
 * choice opens the forum first.
 */
public class ExitLayer implements PluginLayers.PluginLayer {
	/**
	 * A button's index in this array is the which value it reports, so reordering changes the
	 * answers.
	 */
	static final String[] CHOICES = {"返回游戏", "进入论坛", "退出游戏"};

	@Override
	public void run(final ActivityHost host, Intent intent) {
		final Activity activity = (Activity) host;
		((ControllableActivity) host).setActivityControl(new BaseControl(host) {
			@Override
			public void onCreateControl(Bundle savedInstanceState) {
				LinearLayout root = new LinearLayout(activity);
				root.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < CHOICES.length; i++) {
					final int which = i;
					Button button = new Button(activity);
					button.setText(CHOICES[i]);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Index 1 answers only when the forum helper runs the continuation, so
							// the caller hears of it after the forum step.
							if (which != 1) {
								answer(which);
								return;
							}
							BbsHelper.openBbsAfterLogin(activity, new Runnable() {
								@Override
								public void run() {
									answer(which);
								}
							});
						}
					});
					root.addView(button);
				}
				activity.setContentView(root);
			}

			@Override
			public void onBackPressedControl() {
				// Back counts as choosing to return to the game, index 0.
				answer(0);
			}

			// execCallback clears the host's callback, so a second button press before the
			// activity closes reports nothing more.
			private void answer(int which) {
				((ControllableActivity) host).execCallback("{\"which\":" + which + "}");
				activity.finish();
			}
		});
	}
}
