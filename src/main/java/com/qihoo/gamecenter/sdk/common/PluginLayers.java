package com.qihoo.gamecenter.sdk.common;

import android.content.Context;
import android.content.Intent;

/**
 * What a function code runs: a screen inside the host activity, or a task without one.
 */
public class PluginLayers {

	public interface PluginLayer {
		/**
		 * Runs in the host's onCreate and installs any control there.
		 */
		void run(ActivityHost host, Intent intent);
	}

	public interface TaskHandler {
		/**
		 * Call the callback to finish; ContainerActivity answers and closes at that point.
		 */
		void handle(Context context, Intent intent, IDispatcherCallback callback);
	}
}
