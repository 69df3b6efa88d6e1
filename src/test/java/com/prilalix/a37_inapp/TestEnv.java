package com.prilalix.a37_inapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvazo.msdk.BelvaZoCore;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/** The local server, the app's settings pointed at it, and waiting for asynchronous jobs. */
public class TestEnv {
	/**
	 * Kept for the whole test run, so server-side state carries over between tests unless a test
	 * resets it.
	 */
	public static LocalServer server;

	/** Starts the local server once, points the app's server settings at it, clears the records. */
	public static LocalServer setUp() throws Exception {
		// Only the first call starts the server; later calls reuse it.
		if (server == null) {
			server = LocalServer.start();
		}
		Context app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the settings are written before any code under test reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("game_server", server.base())
				.putString("verify_url", server.base() + "/verify/token/")
				.putString("time_url", server.base() + "/")
				.putString("sdk_server", server.base()).commit();
		UnityPlayer.received.clear();
		BelvaZoCore.calls.clear();
		BelvaZoCore.setPaid(false);
		BelvaZoCore.account = "player";
		return server;
	}

	/** Registers a browser for http and https pages. */
	public static void browser(Context context) {
		ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(chrome);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("https");
		filter.addDataScheme("http");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(chrome, filter);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give the ten-second limit. The looper is idled before each
		// check so posted callbacks can make the condition true.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	public static boolean received(String message) {
		return UnityPlayer.received.contains(message);
	}

	/** Runs the function code through Matrix from the caller; each answer is added to answers. */
	public static ContainerActivity invoke(Activity caller, Intent intent, List<String> answers) {
		// answers::add collects each result in the order it arrives.
		Matrix.invokeActivity(caller, intent, answers::add);
		ContainerActivity screen = launchNext(caller, ContainerActivity.class);
		// Idled once more, so work the new screen posts while starting has run before the caller
		// looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Builds and starts the activity that the given one started last. */
	public static <T extends Activity> T launchNext(Activity from, Class<T> type) {
		// Each call consumes the intent, so repeated calls walk through the started activities in
		// order.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
