/*
 * Drives the game's MainActivity and the second SDK's screens under Robolectric: the exit dialog's
 * three choices, the WeChat login relayed through two entry activities, the login toast and the
 * saved-account list. A security manager is installed for each test. It turns System.exit into a
 * recorded "exit N" answer plus a SecurityException, so exit paths can be asserted without
 * stopping the JVM. SDK callbacks reach answers through recorder, and the tests compare answers in
 * order. Exit screens are reached by chaining launchNext: game to Exit360, then Exit360 to
 * ContainerActivity.
 */
package com.qihoo.gamecenter.sdk.activity;

import static com.prilalix.a37_inapp.TestEnv.launchNext;
import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.Exit360;
import com.prilalix.a37_inapp.MainActivity;
import com.prilalix.a37_inapp.TestEnv;
import com.prilalix.a37_inapp.wxapi.WXEntryActivity;
import com.qihoo.gamecenter.sdk.support.wechat.WXLogin;
import com.ralrotia.account.Account;
import com.ralrotia.account.AccountAdapter;
import com.ralrotia.utils.AccountTools;
import com.ralrotia.utils.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The second SDK's host through the app: exit, the WeChat relay, the login toast, saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class SdkHostTest {
	private MainActivity game;
	private final List<String> answers = new ArrayList<>();
	/**
	 * checkPermission is overridden to allow everything, so installing this manager blocks only
	 * exit.
	 */
	private final SecurityManager noExit = new SecurityManager() {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			answers.add("exit " + status);
			// The answer is recorded before the throw. The throw keeps the JVM running.
			throw new SecurityException("exit");
		}
	};

	private final SQResultListener recorder = new SQResultListener() {
		@Override
		public void onSuccess(Bundle bundle) {
			// Success answers carry the chosen account's name and password. Failures are written
			// as "code message".
			answers.add("success " + bundle.getString("uname") + " " + bundle.getString("upwd"));
		}

		@Override
		public void onFailture(int code, String msg) {
			answers.add(code + " " + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Installed after the activity is set up, and removed in tearDown so it does not outlive
		// the test.
		System.setSecurityManager(noExit);
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	/** Opens the exit screen from Exit360 and taps the given choice. */
	private Exit360 choose(int which) throws Exception {
		// Each showExit call queues one Exit360 start on the game and launchNext consumes it, so
		// each exit call must be paired with one choose().
		Exit360 exit = launchNext(game, Exit360.class);
		ContainerActivity screen = launchNext(exit, ContainerActivity.class);
		ViewGroup buttons = (ViewGroup) shadowOf(screen).getContentView();
		// The tests show the content view's children by index: 0 goes back, 1 opens the forum, 2
		// quits.
		buttons.getChildAt(which).performClick();
		waitFor(screen::isFinishing);
		return exit;
	}

	@Test
	public void exitChoices() throws Exception {
		TestEnv.browser(game);
		BelvaZoCore.getInstance().showExitDailog(game, recorder);
		assertTrue(choose(0).isFinishing());
		BelvaZoCore.getInstance().showExitDailog(game, recorder);
		assertTrue(choose(1).isFinishing());
		// The Exit360 intents were already consumed, so the next start on the game is the forum
		// page. It resolves because TestEnv.browser registered a browser.
		Intent forum = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertTrue(forum.getDataString().endsWith("bbsfrom=tuichu"));
		assertEquals(Arrays.asList("1 返回", "1 进入论坛"), answers);

		game.showExit();
		choose(2);
		assertTrue(game.isFinishing());
		// Choice 2 both finishes the game and calls System.exit(0), which noExit records.
		assertTrue(answers.contains("exit 0"));
	}

	@Test
	public void quitGameGoesHome() throws Exception {
		game.QuitGame();
		choose(2);
		// On the QuitGame path the same choice also sends the user to the home screen.
		Intent home = shadowOf(game).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(answers.contains("exit 0"));
	}

	@Test
	public void unparsableExitResultReportsBack() throws Exception {
		BelvaZoCore.getInstance().showExitDailog(game, recorder);
		Exit360 exit = launchNext(game, Exit360.class);
		// Replays the screen intent that Exit360 starts, but with an unknown function code. The
		// screen finishes at once and reports the same "1 返回" as choosing back.
		Intent screen = shadowOf(exit).getNextStartedActivity().putExtra("function_code", 9999);
		assertTrue(Robolectric.buildActivity(ContainerActivity.class, screen).setup().get().isFinishing());
		assertEquals(Arrays.asList("1 返回"), answers);
	}

	@Test
	public void weChatReplyAndLogin() throws Exception {
		final List<BaseResp> responses = new ArrayList<>();
		WXLogin login = WXLogin.getLoginAutoCreate(game, "wx-app-key", new WXLogin.LoginCallback() {
			@Override
			public void onRequest(BaseReq req) {
			}

			@Override
			public void onResponse(BaseResp resp) {
				responses.add(resp);
			}
		});
		assertFalse(login.canLogin());
		assertFalse(login.canLoginAndNotify());
		// Unlike canLogin, canLoginAndNotify also shows this toast.
		assertEquals("wechat not installed!", ShadowToast.getTextOfLatestToast());
		assertFalse(login.sendWXAuth());

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Registering the package is enough for isWXAppInstalled. The auth request is then
		// recorded in WXAPIFactory.sent.
		shadowOf(game.getPackageManager()).installPackage(weChat);
		assertTrue(login.isWXAppInstalled());
		assertTrue(login.sendWXAuth());
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.sent.get(0)).scope);
		assertTrue(WXLogin.isWXCallbackActivityOK(game));

		// Both entry activities forward to the callback given to getLoginAutoCreate, in arrival
		// order. The app's entry activity delivers the code and the second package's delivers the
		// -2 error.
		Intent reply = new Intent(game, WXEntryActivity.class).putExtra("wx_errcode", 0).putExtra("wx_code", "code-1");
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
		reply = new Intent(game, com.belvazo.wxapi.xxx.WXEntryActivity.class).putExtra("wx_errcode", -2);
		Robolectric.buildActivity(com.belvazo.wxapi.xxx.WXEntryActivity.class, reply).setup();
		assertEquals("code-1", ((SendAuth.Resp) responses.get(0)).code);
		assertEquals(-2, responses.get(1).errCode);
	}

	@Test
	public void loginResultToast() throws Exception {
		Robolectric.buildActivity(com.belvazo.login.MainActivity.class).setup();
		// The login screen works asynchronously, so the test waits for any toast. With account
		// "player" from TestEnv.setUp it reports success with a token.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录成功:\n token:"));
		ShadowToast.reset();
		// An empty account makes sign-in fail.
		BelvaZoCore.account = "";
		Robolectric.buildActivity(com.belvazo.login.MainActivity.class).setup();
		waitFor(() -> "sign in failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void savedAccountList() throws Exception {
		File file = new File(game.getFilesDir(), AccountTools.FILE);
		// Saved accounts are stored as one "name,password" pair per line.
		Files.write(file.toPath(), Arrays.asList("ann,pw1", "ben,pw2"));
		Util.setUsername(game, "ben");
		Util.setToken(game, "t");
		List<Account> accounts = new ArrayList<>(Arrays.asList(new Account("ann", "pw1"), new Account("ben", "pw2")));
		Dialog dialog = new Dialog(game);
		dialog.show();
		AccountAdapter adapter = new AccountAdapter(game, accounts, recorder, dialog);
		LinearLayout parent = new LinearLayout(game);

		((ViewGroup) adapter.getView(1, null, parent)).getChildAt(1).performClick();
		assertEquals(Arrays.asList("-1 ben"), answers);
		assertEquals(1, adapter.getCount());
		assertEquals(Arrays.asList("ann,pw1"), Files.readAllLines(file.toPath()));
		assertEquals("", Util.getUsername(game));

		View row = adapter.getView(0, null, parent);
		// Tapping the row itself selects the account, reports it through onSuccess and dismisses
		// the dialog.
		row.performClick();
		assertEquals("success ann pw1", answers.get(1));
		assertFalse(dialog.isShowing());
	}
}
