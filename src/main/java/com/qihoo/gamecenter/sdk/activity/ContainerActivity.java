/*
 * onCreate takes the caller's callback from CallbackRegistry by the callback_id extra, resolves
 * the function code and asks create for what that code runs. A layer runs at once and may install
 * a control through setActivityControl, which later lifecycle calls forward to. A task gets a
 * callback that answers the caller and finishes the activity. An unknown code answers null and
 * finishes immediately. The control and callback fields are the only state, both per activity
 * instance.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.layers.OfflineLoginLayer;
import com.qihoo.gamecenter.sdk.login.plugin.layers.RandomAccountLoginLayer;
import com.qihoo.gamecenter.sdk.login.plugin.layers.RealNameRegisterLayer;
import com.qihoo.gamecenter.sdk.login.plugin.layers.RegisterLayer;
import com.qihoo.gamecenter.sdk.login.plugin.layers.WebViewLayer;
import com.qihoo.gamecenter.sdk.social.plugin.modules.PromptDlgLayer;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.invitefriend.InviteFriendTask;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.invitefriend.setting.InviteFriendSettingLayer;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank.TopFriendListLayer;
import com.qihoo.gamecenter.sdk.social.plugin.rank.GameScoreUploader;
import com.qihoo.gamecenter.sdk.social.plugin.rank.RankFriendListTask;
import com.qihoo.gamecenter.sdk.social.plugin.rank.RankListTask;
import com.qihoo.gamecenter.sdk.stub.SignInScreenLayer;
import com.qihoo.gamecenter.sdk.stub.WalletScreenLayer;
import com.qihoo.gamecenter.sdk.support.wechat.WXLogin;

import org.json.JSONObject;

/**
 * Hosts the SDK's screens: runs the layer or task of the intent's function code, forwards the
 * lifecycle to the control that the layer installs, and answers the caller once.
 */
public class ContainerActivity extends Activity implements ActivityHost, ControllableActivity {
	/**
	 * Null until a layer installs one; while null, every lifecycle forward below does nothing and
	 * back falls to the default behaviour.
	 */
	private ActivityHost control;
	/**
	 * Taken from the registry once in onCreate and cleared by execCallback, so the caller is
	 * answered at most once.
	 */
	private IDispatcherCallback callback;

	/** The function-code table: the layer or task that each code runs; null for an unknown code. */
	public static Object create(android.content.Context context, int functionCode) {
		switch (functionCode) {
			case 257:
				return new SignInScreenLayer();
			case 1030:
				return new WalletScreenLayer();
			case 517:
				return new InviteFriendTask();
			case 526:
				return new PluginLayers.TaskHandler() {
					@Override
					public void handle(android.content.Context context, Intent intent, IDispatcherCallback callback) {
						// The broadcast is limited to this app's package by setPackage; the caller
						// is then answered with null and no screen is shown.
						context.sendBroadcast(new Intent(closeAction(context)).setPackage(context.getPackageName()));
						callback.onFinished(null);
					}
				};
			case 2108:
				return new PromptDlgLayer();
			case 2109:
				return new TopFriendListLayer();
			case 2110:
				return new InviteFriendSettingLayer();
			case 2105:
				return new GameScoreUploader(context);
			case 2106:
				return new RankListTask(context);
			case 2107:
				return new RankFriendListTask(context);
			// Codes 258 and 2101 share the offline login layer.
			case 258:
			case 2101:
				return new OfflineLoginLayer();
			case 2102:
				return new RandomAccountLoginLayer();
			case 260:
				return new RealNameRegisterLayer();
			case 2103:
				return new RegisterLayer();
			case 2104:
				return new WebViewLayer();
			case 2049:
				return new PluginLayers.PluginLayer() {
					@Override
					public void run(ActivityHost host, Intent intent) {
						// Code 2049 reuses the web view layer: page_url is copied into the web
						// view's URL extra and URL-data loading is switched off before delegating.
						intent.putExtra("WEBVIEW_LAYER_EXTRA_URL", intent.getStringExtra("page_url"))
								.putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false);
						new WebViewLayer().run(host, intent);
					}
				};
			case 2050:
				return new ExitLayer();
			case 2070:
				return new PluginLayers.TaskHandler() {
					@Override
					public void handle(android.content.Context context, Intent intent, IDispatcherCallback callback) {
						// The intent is only handed to a WeChat login in progress; this handler
						// never calls its callback, so the activity is not finished from here.
						WXLogin login = WXLogin.getCurrentLogin();
						if (login != null) {
							login.handleIntent(intent);
						}
					}
				};
			default:
				// Null makes onCreate answer the caller with null and finish at once.
				return null;
		}
	}

	/** The broadcast of function 526 that closes the SDK's boards. */
	public static String closeAction(android.content.Context context) {
		// For package com.example.game the action is com.example.game.sdk.CLOSE.
		return context.getPackageName() + ".sdk.CLOSE";
	}

	/** The function_code extra, or the one inside the "params" JSON extra; -1 when neither. */
	public static int functionCode(Intent intent) {
		// The int extra wins; params is parsed only when function_code is absent, expecting
		// {"params":{"function_code":N}}.
		int code = intent.getIntExtra("function_code", -1);
		String params = intent.getStringExtra("params");
		if (code == -1 && params != null) {
			try {
				code = new JSONObject(params).getJSONObject("params").getInt("function_code");
			} catch (Exception e) {
				// Bad JSON or a missing key gives -1, which create maps to null.
				code = -1;
			}
		}
		return code;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing callback_id gives -1; register hands out ids from 1 upward, so -1 finds
		// nothing and callback stays null, which execCallback tolerates.
		callback = CallbackRegistry.take(intent.getIntExtra("callback_id", -1));
		Object function = create(this, functionCode(intent));
		// Layers run synchronously and may install a control; tasks answer and close the activity
		// only when they call back.
		if (function instanceof PluginLayers.PluginLayer) {
			((PluginLayers.PluginLayer) function).run(this, intent);
		} else if (function instanceof PluginLayers.TaskHandler) {
			((PluginLayers.TaskHandler) function).handle(this, intent, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					execCallback(data);
					finish();
				}
			});
		} else {
			execCallback(null);
			finish();
		}
		// Must follow the layer's run, since the layer installs the control this forwards to; with
		// no control it does nothing.
		onCreateControl(savedInstanceState);
	}

	@Override
	public void setActivityControl(ActivityHost control) {
		this.control = control;
	}

	@Override
	public void execCallback(String result) {
		// Cleared before invoking, so a re-entrant or later call finds null and the caller hears
		// only the first result.
		IDispatcherCallback target = callback;
		callback = null;
		if (target != null) {
			target.onFinished(result);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		onRestartControl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeControl();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPauseControl();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		onDestroyControl();
	}

	@Override
	public void onBackPressed() {
		// With a control, back is handled entirely by it; without one, the default closes the
		// activity.
		if (control != null) {
			onBackPressedControl();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onActivityResultControl(requestCode, resultCode, data);
	}

	@Override
	public void onCreateControl(Bundle savedInstanceState) {
		if (control != null) control.onCreateControl(savedInstanceState);
	}

	@Override
	public void onRestartControl() {
		if (control != null) control.onRestartControl();
	}

	@Override
	public void onResumeControl() {
		if (control != null) control.onResumeControl();
	}

	@Override
	public void onPauseControl() {
		if (control != null) control.onPauseControl();
	}

	@Override
	public void onDestroyControl() {
		if (control != null) control.onDestroyControl();
	}

	@Override
	public void onBackPressedControl() {
		if (control != null) control.onBackPressedControl();
	}

	@Override
	public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
		if (control != null) control.onActivityResultControl(requestCode, resultCode, data);
	}
}
