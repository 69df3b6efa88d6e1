/*
 * Starts the app the way Android would, under Robolectric. The test checks that MyApplication is
 * the application and is set as SdkState.currentContext. It then starts the manifest's launcher
 * activity, waits for the server time, signs in, and prints every message the game received.
 */
package com.prilalix.a37_inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.SdkState;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: MyApplication, then the manifest's launcher activity against the local server; the
 * game signs in as Unity would, and what the game receives is printed. README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void start() throws Exception {
		TestEnv.setUp();
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		assertEquals(app, SdkState.currentContext);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		// serTime is read by reflection. Once it is positive, getSerTime must lie within 5 of it,
		// which leaves room for time that passes between the two reads.
		TestEnv.waitFor(() -> ReflectionHelpers.<Integer>getStaticField(MainActivity.class, "serTime") > 0);
		int serTime = ReflectionHelpers.getStaticField(MainActivity.class, "serTime");
		assertTrue(Math.abs(MainActivity.getSerTime() - serTime) < 5);

		activity.login();
		// The locked-level callback marks the end of a new player's login.
		TestEnv.waitFor(() -> TestEnv.received("GameLogic.CheckPurchaseCallBack2(未解锁)"));
		System.out.println("The game received:");
		for (String message : UnityPlayer.received) {
			System.out.println("  " + message);
		}
	}
}
