/*
 * Runs the social plug-in's signed requests end to end against the local server: score upload and
 * leaderboards by function code, package detection, privacy sync, API-error reports and real-name
 * checks. setUp signs alice in with a server-issued token, switches the server back to encrypted
 * replies, clears its failure reports and sets the real-name code to 0, so every test starts from
 * the same state. run() waits for the next answer and parses only that one, which skips answers
 * from earlier calls in the same test. The server's friends, realNames and privacy maps are read
 * or edited directly to set up or check results.
 */
package com.qihoo.gamecenter.sdk.social.plugin;

import static com.prilalix.a37_inapp.TestEnv.invoke;
import static com.prilalix.a37_inapp.TestEnv.launchNext;
import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.prilalix.a37_inapp.TestEnv;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.common.util.RealNamePrefs;
import com.qihoo.gamecenter.sdk.login.plugin.util.PluginSettings;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.social.plugin.setting.PackageDetector;
import com.qihoo.gamecenter.sdk.social.plugin.setting.PrivacySetter;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RealNameHelper;
import com.qihoo.gamecenter.sdk.social.plugin.setting.SocialStatUtils;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import localserver.LocalServer;

/** The signed-request handlers and helpers against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestsTest {
    private final List<String> answers = new ArrayList<>();
    private Activity caller;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserSession.signIn("alice", null, server.signInAccount("alice"));
        UserSession.setOfflineMode(false);
        // With replyInClear false the server sends replies in the form the client decrypts.
        // failedAndUnreadableRequests turns it on.
        server.replyInClear = false;
        server.failedReports.clear();
        // As realNameChecks shows, code 0 leaves the login check off, while 1 and 3 turn on the
        // login and pay checks.
        ApkPluggingManager.getInstance().setPaySMZcode(0);
    }

    private JSONObject run(Intent intent) throws Exception {
        // Counting before invoke lets run() wait for a new answer. waitFor fails the test after
        // about ten seconds if none arrives.
        int before = answers.size();
        invoke(caller, intent, answers);
        waitFor(() -> answers.size() > before);
        return new JSONObject(answers.get(before));
    }

    private static Intent board(int code, String count) {
        // Asks for leaderboard 11 from position 0. count is passed as a string so invalid values
        // can be tried.
        return new Intent().putExtra("function_code", code).putExtra("topnid", "11").putExtra("start", "0").putExtra("count", count);
    }

    private void score(String account, String score) throws Exception {
        // Each score is uploaded under its own signed-in account, and the session stays on that
        // account afterwards.
        UserSession.signIn(account, null, server.signInAccount(account));
        run(new Intent().putExtra("function_code", 2105).putExtra("topnid", "11").putExtra("score", score));
    }

    @Test
    public void scoresAndRankings() throws Exception {
        score("bob", "200");
        score("carol", "50");
        score("alice", "120");
        // alice already has 120, so a lower 90 is answered with the kept 120.
        assertEquals(120, run(new Intent().putExtra("function_code", 2105).putExtra("topnid", "11").putExtra("score", "90"))
                .getJSONObject("data").getInt("score"));

        JSONObject overall = run(board(2106, "20")).getJSONObject("data");
        JSONArray all = overall.getJSONArray("all");
        assertEquals("bob", all.getJSONObject(0).getString("nick"));
        // The signed-in player's own entry gets the "(我)" suffix. With scores 200, 120 and 50,
        // alice ranks 2.
        assertEquals("alice(我)", all.getJSONObject(1).getString("nick"));
        assertEquals(2, overall.getJSONObject("self").getInt("rank"));

        String me = overall.getJSONObject("self").getString("id");
        // all[2] is carol. Making her alice's only friend gives a friend board of alice and carol,
        // with carol second.
        server.friends.put(me, Collections.singleton(all.getJSONObject(2).getString("id")));
        JSONArray friends = run(board(2107, "20")).getJSONObject("data").getJSONArray("all");
        assertEquals(2, friends.length());
        assertEquals("carol", friends.getJSONObject(1).getString("nick"));
        // Count "5" and the non-numeric "abc" are both refused with the same message, while "20"
        // is accepted.
        assertEquals("params count data is too small", run(board(2107, "5")).getString("errmsg"));
        assertEquals("params count data is too small", run(board(2107, "abc")).getString("errmsg"));

        UserSession.setOfflineMode(true);
        // In offline mode with no saved token there is no data. With a token saved in
        // PluginSettings the overall board loads again, but platform friends are still not
        // fetched.
        assertEquals("no data found", run(board(2106, "20")).getString("errmsg"));
        caller.getSharedPreferences(PluginSettings.NAME, Context.MODE_PRIVATE).edit().putString(PluginSettings.TOKEN, "saved").commit();
        assertEquals("bob", run(board(2106, "20")).getJSONObject("data").getJSONArray("all").getJSONObject(0).getString("nick"));
        assertEquals("no data found", run(board(2107, "20").putExtra("fetch_platform_friends", true)).getString("errmsg"));
        // No log line may contain the request signature.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("sign=")));
    }

    @Test
    public void failedAndUnreadableRequests() throws Exception {
        server.replyInClear = true;
        // An unencrypted reply still gives errno 0, and the decrypt failure is reported to the
        // server under the API path.
        JSONObject clear = run(board(2106, "20"));
        assertEquals(0, clear.getInt("errno"));
        waitFor(() -> server.failedReports.stream().anyMatch(r -> r.contains("11/rank/getall decrypt")));
        ConnectivityManager cm = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Sent here without topnid, the upload answers errno 400 when there is no active network.
        assertEquals(400, run(new Intent().putExtra("function_code", 2105).putExtra("score", "1")).getInt("errno"));
    }

    @Test
    public void packagesPrivacyAndApiErrorReports() throws Exception {
        server.detectPackages.add("com.tencent.mm");
        server.detectPackages.add("com.example.absent");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(caller.getPackageManager()).installPackage(weChat);
        PackageDetector.fetchGameSettings(caller);
        // Detection reports each server-listed package as Exist or NoExist inside a single stat
        // event.
        waitFor(() -> StatReporter.events.stream().anyMatch(e -> e.startsWith("360sdk_detect_app")
                && e.contains("com.tencent.mm=Exist") && e.contains("com.example.absent=NoExist")));

        List<String> synced = new ArrayList<>();
        // The listener receives the server's JSON result, and the server stores the synced value.
        new PrivacySetter((result, context) -> synced.add(result)).sync(caller, Collections.singletonMap("invite", "0"));
        waitFor(() -> !synced.isEmpty());
        assertEquals(0, new JSONObject(synced.get(0)).getInt("errno"));
        assertEquals("0", server.privacy.values().iterator().next().getString("invite"));

        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("account-api-key!".getBytes(), "AES"));
        // The 16-byte key gives AES-128. The query is encrypted and URL-safe Base64 encoded
        // without wrapping to form the parad value.
        String parad = Base64.encodeToString(aes.doFinal("method=user.login&x=1".getBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
        SocialStatUtils.sendApiErrorStat(caller, "500", "https://account.example/api.php?parad=" + parad, "boom", true);
        waitFor(() -> !server.failedReports.isEmpty());
        // The report decrypts parad and names the API by its method, in login-interface form,
        // followed by the code and the message.
        assertEquals("http://login.example/intf.php?method=user.login&type=zhushouservicelogin 500 boom",
                URLDecoder.decode(server.failedReports.get(0), "UTF-8"));
        SocialStatUtils.sendApiErrorStat(caller, "404", null, "lost", false);
        // A call with a null URL is still reported.
        waitFor(() -> server.failedReports.size() == 2);
        // With the flag false, getApiName drops the query and URL-encodes the rest.
        assertEquals("http%3A%2F%2Fapi.example%2F11%2Frank%2Fup", SocialStatUtils.getApiName("http://api.example/11/rank/up?a=1", false));
    }

    @Test
    public void realNameChecks() throws Exception {
        UserSession.signIn("alice", "u1", server.signInAccount("alice"));
        // With code 0 the login check does nothing and returns false.
        assertFalse(RealNameHelper.checkRealNameOnLogin(caller, answers::add));

        ApkPluggingManager.getInstance().setPaySMZcode(1);
        assertTrue(RealNameHelper.isRealNameNeeded(caller, "u1"));
        assertTrue(RealNameHelper.checkRealNameOnLogin(caller, answers::add));
        // With code 1 the check opens the real-name layer, function code 260.
        ContainerActivity screen = launchNext(caller, ContainerActivity.class);
        assertEquals(260, screen.getIntent().getIntExtra("function_code", 0));
        screen.onBackPressed();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen, "onDestroy");
        assertEquals(1, answers.size());
        // Leaving that layer records u1 as checked, so the next login check returns false.
        assertTrue(RealNamePrefs.isChecked(caller, "u1"));
        assertFalse(RealNameHelper.checkRealNameOnLogin(caller, answers::add));

        ApkPluggingManager.getInstance().setPaySMZcode(3);
        // Code 3 makes the pay check apply and emit a stat event.
        assertTrue(RealNameHelper.checkRealNameOnPay(caller, answers::add));
        assertTrue(StatReporter.events.stream().anyMatch(e -> e.startsWith("360sdk_smz_payplugin_invoke")));

        server.realNames.put(server.uidOf("alice"), new JSONObject().put("name", "A"));
        // Once the server has a real name for alice's uid, the sync clears the pending check for
        // u1.
        RealNameHelper.syncRealNameStatus(caller);
        waitFor(() -> !RealNamePrefs.needsCheck(caller, "u1"));
        assertFalse(RealNameHelper.isRealNameNeeded(caller, "u1"));
    }
}
