/*
 * Starts each login-plug-in layer by function code through TestEnv.invoke. It checks what the
 * layer shows, what it answers through Matrix, and what it leaves in UserSession, AccountCache,
 * QcoinUtil or the local server. setUp clears the session and turns offline mode off, so each test
 * starts signed out unless it signs in itself. Views are found by type with find() over the
 * window's decor view and then by child index, so the tests depend on each layout's child order.
 */
package com.qihoo.gamecenter.sdk.login.plugin.layers;

import static com.prilalix.a37_inapp.TestEnv.invoke;
import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prilalix.a37_inapp.TestEnv;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.account.AccountCache;
import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.RandomAccountLoginFinishDialog;
import com.qihoopp.qcoinpay.QcoinUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/** The login plug-in's layers, each started through Matrix by its function code. */
@RunWith(RobolectricTestRunner.class)
public class LoginLayersTest {
    private final List<String> answers = new ArrayList<>();
    private Activity caller;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Null name, id and token clear any signed-in user left by an earlier test.
        UserSession.signIn(null, null, null);
        UserSession.setOfflineMode(false);
    }

    private static Intent code(int functionCode) {
        // Every layer is started with screen_orientation set to false.
        return new Intent().putExtra("function_code", functionCode).putExtra("screen_orientation", false);
    }

    /** The first view of this type in the screen. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, checking the root before its children, and returns the first match
        // or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View content(Activity screen) {
        // The decor view covers the whole window, including views added outside the content view.
        return screen.getWindow().getDecorView();
    }

    @Test
    public void offlineLoginAndRefusal() throws Exception {
        // Code 2101 needs no input. The screen finishes at once, answers with data.mode "offline"
        // and switches the session to offline mode.
        assertTrue(invoke(caller, code(2101), answers).isFinishing());
        assertEquals("offline", new JSONObject(answers.get(0)).getJSONObject("data").getString("mode"));
        assertTrue(UserSession.isOfflineMode());

        UserSession.setOfflineMode(false);
        // With offline mode off again, code 258 still answers with this error and does not turn
        // offline mode on.
        invoke(caller, code(258), answers);
        assertEquals("not support in offline mode", new JSONObject(answers.get(1)).getString("errmsg"));
        assertTrue(!UserSession.isOfflineMode());
    }

    @Test
    public void randomAccountBindsPhoneOrFinishes() throws Exception {
        // The cached pair supplies the phone and password that binding sends along with the
        // session token t1.
        AccountCache.setAccountInfo("u:13800000000", "p:secret");
        UserSession.signIn("guest42", "1", "t1");
        ContainerActivity screen = invoke(caller, code(2102).putExtra("login_name", "guest42"), answers);
        RandomAccountLoginFinishDialog dialog = find(content(screen), RandomAccountLoginFinishDialog.class);
        assertEquals("您的账号：guest42", ((TextView) dialog.getChildAt(0)).getText().toString());
        // Child 1 binds: QcoinUtil records "token phone password" and the layer answers
        // "finished".
        dialog.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("t1 13800000000 secret"), QcoinUtil.bound);
        assertEquals(Arrays.asList("finished"), answers);

        // With no cached account, the same button only answers "finished" and closes the screen.
        AccountCache.setAccountInfo((String[]) null);
        screen = invoke(caller, code(2102), answers);
        find(content(screen), RandomAccountLoginFinishDialog.class).getChildAt(1).performClick();
        assertEquals(2, answers.size());
        assertTrue(screen.isFinishing());
        screen = invoke(caller, code(2102), answers);
        // Child 2 also answers "finished", making three answers over the three screens.
        find(content(screen), RandomAccountLoginFinishDialog.class).getChildAt(2).performClick();
        assertEquals(Arrays.asList("finished", "finished", "finished"), answers);
    }

    private void fill(Activity screen, String first, String second) throws Exception {
        AccountFormLayout form = find(content(screen), AccountFormLayout.class);
        ((EditText) form.getChildAt(0)).setText(first);
        ((EditText) form.getChildAt(1)).setText(second);
        form.getChildAt(3).performClick();
    }

    @Test
    public void realNameNeedsTokenAndSubmits() throws Exception {
        // Without an access token the layer refuses with a toast, finishes and answers nothing.
        assertTrue(invoke(caller, code(260), answers).isFinishing());
        assertEquals("请登录后使用此功能", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());

        // The token is issued by the local server, so the submission is accepted there.
        UserSession.signIn("rn-user", "1", server.signInAccount("rn-user"));
        ContainerActivity screen = invoke(caller, code(260), answers);
        fill(screen, "张三", "110101199001011234");
        waitFor(screen::isFinishing);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.realNames.values().stream().anyMatch(v -> "张三".equals(v.optString("name"))));
        // The single null answer is checked after onDestroy is called by reflection.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen, "onDestroy");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void quickRegistrationRefusesTakenNames() throws Exception {
        ContainerActivity screen = invoke(caller, code(2103), answers);
        fill(screen, "newbie", "pw123456");
        // Registration is asynchronous. The answer's access_token is also stored as the session
        // token.
        waitFor(() -> !answers.isEmpty());
        String token = new JSONObject(answers.get(0)).getJSONObject("data").getString("access_token");
        assertEquals(token, UserSession.getAccessToken());

        screen = invoke(caller, code(2103), answers);
        fill(screen, "newbie", "other");
        // A taken name shows this message in the form's error text, and no second answer is sent.
        TextView error = (TextView) find(content(screen), AccountFormLayout.class).getChildAt(2);
        waitFor(() -> "账号已存在".equals(error.getText().toString()));
        assertEquals(1, answers.size());
    }

    @Test
    public void webPageShowsHtmlOrUrlAndCloses() throws Exception {
        ContainerActivity screen = invoke(caller, code(2104).putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "公告")
                .putExtra("WEBVIEW_LAYER_EXTRA_URL", "<b>hello</b>"), answers);
        WebView web = find(content(screen), WebView.class);
        // By default the URL extra is treated as HTML and loaded as data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("hello"));
        // A weixin: link with WeChat not installed shows a toast instead of opening.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/chat");
        assertEquals("您需要先安装微信", ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Pressing back finishes the layer with one null answer.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        UserSession.signIn("u", "1", "tok");
        // With LOAD_URLDATA false the extra is loaded as a URL, and the session token is set as an
        // access_token cookie for that URL.
        screen = invoke(caller, code(2104).putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false)
                .putExtra("WEBVIEW_LAYER_EXTRA_URL", "https://page.example/a"), answers);
        web = find(content(screen), WebView.class);
        assertEquals("https://page.example/a", shadowOf(web).getLastLoadedUrl());
        assertEquals("access_token=tok", android.webkit.CookieManager.getInstance().getCookie("https://page.example/a"));
    }
}
