package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.common.SdkState;

/**
 * The SDK's public entry: functions with a screen run in ContainerActivity, the others at once.
 */
public class Matrix {

	public static void initInApplication(Context context) {
		// The application context is kept so the SDK's context does not hold an Activity.
		SdkState.currentContext = context.getApplicationContext();
	}

	/** Starts the function named by the intent's function_code; its result reaches callback once. */
	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		// Overwrites the context kept by initInApplication, possibly with an Activity, until
		// destroy() clears it.
		SdkState.currentContext = context;
		intent.setClass(context, ContainerActivity.class);
		// The intent carries only the registry id. The callback object stays in the process.
		intent.putExtra("callback_id", CallbackRegistry.register(callback));
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Runs a function that has no screen; its result is only logged. */
	public static void execute(Context context, Intent intent, Bundle extras) {
		if (extras != null) {
			intent.putExtras(extras);
		}
		Object function = ContainerActivity.create(context, ContainerActivity.functionCode(intent));
		// A function that is not a TaskHandler is ignored, and nothing is reported.
		if (function instanceof PluginLayers.TaskHandler) {
			((PluginLayers.TaskHandler) function).handle(context, intent, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					Log.i("Matrix", "execute result: " + data);
				}
			});
		}
	}

	/** Drops the callbacks still waiting and the SDK's context. */
	public static void destroy(Context context) {
		CallbackRegistry.clear();
		SdkState.currentContext = null;
	}
}
