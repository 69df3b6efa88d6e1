/*
 * Robolectric tests that drive MainActivity through the calls Unity makes. They check three
 * things: the messages in UnityPlayer.received, the calls BelvaZoCore records, and the values
 * stored in the default shared preferences. Replies that arrive later are awaited with waitFor,
 * and work posted to the main thread is run by idling the shadow main looper.
 */
package com.prilalix.a37_inapp;

import static com.prilalix.a37_inapp.TestEnv.received;
import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvazo.msdk.BelvaZoCore;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** The game host's jobs, called as Unity calls them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		// These statics outlive each activity, so every test resets them before it builds a new
		// activity.
		MainActivity.purchased = false;
		MainActivity.isLogin = false;
		MainActivity.oncall = 0;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private void signIn(String account) throws Exception {
		BelvaZoCore.account = account;
		UnityPlayer.received.clear();
		activity.login();
		// The test treats either purchase-check callback, locked or unlocked, as the end of a
		// login.
		waitFor(() -> received("GameLogic.CheckPurchaseCallBack2(未解锁)") || received("GameLogic.CheckPurchaseCallBack(解锁关卡)"));
	}

	@Test
	public void loginKnowsNewAndReturningPlayers() throws Exception {
		signIn("alice");
		String name = pref.getString("lName", "");
		// A new player is named Blocks followed by the stored uid, and starts at level 0.
		assertTrue(name.startsWith("Blocks"));
		assertEquals(name, "Blocks" + pref.getInt("uid", 0));
		assertTrue(received("GameLogic.SetCurrentLatestLevel(0)"));
		waitFor(() -> BelvaZoCore.calls.stream().anyMatch(c -> c.startsWith("creatRoleInfo:") && c.contains(name)));
		assertTrue(BelvaZoCore.calls.stream().anyMatch(c -> c.startsWith("submitRoleInfo:")));

		// Signing in again with the same account must not create the role a second time, so
		// creatRoleInfo stays at one call.
		signIn("alice");
		assertTrue(received("GameLogic.SetCurrentLatestLevel(0)"));
		assertEquals(1, BelvaZoCore.calls.stream().filter(c -> c.startsWith("creatRoleInfo:")).count());
	}

	@Test
	public void failedSignInAndRefusedTokenStoreNothing() throws Exception {
		BelvaZoCore.account = "";
		activity.login();
		waitFor(() -> received("GameLogic.Sign(failed)"));

		// Passes ServerConnect37 a reply with a wrong sign and no token. After that runs and the
		// looper idles, no player name may have been stored.
		ServerConnect37.init(1, 1000, MainActivity.getSerTime(), "wrong sign", "no token");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", pref.getString("lName", ""));
	}

	@Test
	public void accountSwitches() throws Exception {
		signIn("bob");
		String bob = pref.getString("lName", "");
		BelvaZoCore.account = "carol";
		activity.changeAccount();
		// Each switch is awaited by watching the stored name change, because the new name arrives
		// asynchronously.
		waitFor(() -> !pref.getString("lName", "").equals(bob));
		String carol = pref.getString("lName", "");

		BelvaZoCore.getInstance().switchAccount("dave");
		waitFor(() -> !pref.getString("lName", "").equals(carol));

		BelvaZoCore.account = "bob";
		BelvaZoCore.getInstance().backToGameLogin();
		assertTrue(received("GameLogic.SignOut(success)"));
		waitFor(() -> pref.getString("lName", "").equals(bob));
	}

	@Test
	public void payUnpaidFailsAndPaidUnlocksByPolling() throws Exception {
		signIn("erin");
		// Paying before the account has paid fails. The fail callback goes to the named object, or
		// to GameLogic when the name is null.
		activity.onPay("lvs");
		waitFor(() -> received("lvs.PurchaseFailCallBack()"));
		activity.onPay(null);
		waitFor(() -> received("GameLogic.PurchaseFailCallBack()"));
		// Moving the looper on four seconds lets any pending checks run, and they must not mark
		// the purchase as done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.purchased);

		BelvaZoCore.setPaid(true);
		activity.onPay(null);
		// Each wait step moves the looper on two seconds, so the paid state is found by repeated
		// checks.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return MainActivity.purchased;
		});
		assertTrue(received("GameLogic.CheckPurchaseCallBack(解锁关卡)"));
		assertTrue(received("GameLogic.PurchaseSuccessCallBack(购买成功)"));
		// The purchase is stored as finishPurachase 1, and a pause followed by a resume sends the
		// unlocked callback again.
		assertEquals(1, pref.getInt("finishPurachase", 0));

		UnityPlayer.received.clear();
		activity.onPause();
		activity.onResume();
		assertTrue(received("GameLogic.CheckPurchaseCallBack(解锁关卡)"));
	}

	@Test
	public void commitSavesAndSyncsLevel() throws Exception {
		signIn("frank");
		signIn("frank");
		UnityPlayer.received.clear();
		activity.Commit(5);
		// Commit sends the level back to the game, stores it as lLevel and upgrades the role with
		// roleLevel 5.
		waitFor(() -> received("GameLogic.SetCurrentLatestLevel(5)"));
		assertEquals(5, pref.getInt("lLevel", 0));
		assertTrue(BelvaZoCore.calls.stream().anyMatch(c -> c.startsWith("upgradeRoleInfo:") && c.contains("\"roleLevel\":\"5\"")));
	}

	@Test
	public void deviceLevelSync() throws Exception {
		VersionUtils.init("device-1", 2);
		// The first init with level 2 stores ThisNoNumber under jump and does not apply level 2.
		// The second init, with level 1, applies 2 and stores the device id.
		waitFor(() -> "ThisNoNumber".equals(pref.getString("jump", "")));
		assertFalse(received("GameLogic.SetCurrentLatestLevel(2)"));
		VersionUtils.init("device-1", 1);
		waitFor(() -> received("GameLogic.SetCurrentLatestLevel(2)"));
		assertEquals("device-1", pref.getString("jump", ""));
	}

	@Test
	public void emptyAnswersApplyNoEarlierOne() throws Exception {
		signIn("gina");
		VersionUtils.init("device-2", 3);
		waitFor(() -> "ThisNoNumber".equals(pref.getString("jump", "")));
		VersionUtils.init("device-2", 1);
		waitFor(() -> "device-2".equals(pref.getString("jump", "")));
		// This server, on a free loopback port, answers 200 with no body. Both submits go to it,
		// and the game must receive nothing, so no earlier answer is replayed.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		pref.edit().putString("game_server", "http://127.0.0.1:" + empty.getAddress().getPort()).commit();
		UnityPlayer.received.clear();
		try {
			ServerConnectLemonjam.submit();
			VersionUtils.submit();
		} finally {
			// Stopping the server in finally frees the port even when a submit throws.
			empty.stop(0);
		}
		assertTrue(UnityPlayer.received.isEmpty());
	}

	@Test
	public void shareAndRate() throws Exception {
		File image = File.createTempFile("shot", ".jpg");
		activity.ShareApp("msg", "title", image.getPath());
		// ShareApp wraps its intent in a chooser, so the test reads it from EXTRA_INTENT. An
		// existing file is shared as a JPEG stream, and a missing file falls back to plain text.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpg", shared.getType());
		assertEquals(Uri.fromFile(image), shared.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.ShareApp("msg", "title", "/no/such/file");
		shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", shared.getType());
		assertEquals("msg", shared.getStringExtra(Intent.EXTRA_TEXT));

		activity.shareWithText("hello");
		shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));

		activity.RateApp("com.example.game");
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rating opens the market details page of the given package.
		assertEquals("market://details?id=com.example.game", rate.getDataString());
	}
}
