/*
 * Covers the ad shown after payment, opening the forum, fetching game settings, network diagnosis
 * and the support list adapters, all under Robolectric against a LocalServer. Setup points
 * SdkState.currentContext at a plain activity, signs in "reader", and leaves exactly one ad, a1,
 * in the server's list. Tests then call a static SDK entry point and observe its effects through
 * Robolectric shadows: toasts, dialogs, started intents, stored preferences and written files.
 * Some effects arrive on background work, so assertions on them wait with waitFor, or sleep and
 * then idle the main looper.
 */
package com.qihoo.gamecenter.sdk.support;

import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalix.a37_inapp.TestEnv;
import com.qihoo.gamecenter.sdk.common.SdkState;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.common.util.PrefUtil;
import com.qihoo.gamecenter.sdk.hook.HookConfig;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginPrefs;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.pay.ad.PayAdHelper;
import com.qihoo.gamecenter.sdk.pay.model.PayResponse;
import com.qihoo.gamecenter.sdk.support.adapter.TextListAdapter;
import com.qihoo.gamecenter.sdk.support.bbs.BbsHelper;
import com.qihoo.gamecenter.sdk.support.component.image.AbsImageAdapter;
import com.qihoo.gamecenter.sdk.support.component.image.ImageInfo;
import com.qihoo.gamecenter.sdk.support.gamesetting.GameSettingLoader;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.DiagnoseLogicImpl;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.Diagnoser;
import com.qihoo.gamecenter.sdk.support.prefs.SupportPrefs;
import com.qihoo.gamecenter.sdk.support.update.GameUpdater;
import com.qihoo.gamecenter.sdk.suspend.settings.SuspendPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/** The ad after payment, the forum, game settings, network diagnosis and the support lists. */
@RunWith(RobolectricTestRunner.class)
public class PayAdAndSupportTest {
    private Activity activity;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkState.currentContext = activity;
        UserSession.signIn("reader", "1", server.signInAccount("reader"));
        // Clearing first leaves a1 as the only ad the server can return.
        server.ads.clear();
        // a1 links its picture to a forum page; the first test expects that URL to reach the page
        // opened from the dialog.
        server.ads.add(new JSONObject().put("min_rmb", 1).put("id", "a1").put("pic_type", "1")
                .put("pic_url", "http://popup.example/pic/a1.png").put("webview", "https://bbs.example/topic"));
    }

    @Test
    public void adAfterPaymentOpensTheForum() throws Exception {
        // A success toast appears at once; the ad dialog comes later, once its picture has loaded.
        PayAdHelper.showAfterPay(new PayResponse.Result(600, 100), activity, new Intent());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ad picture is the first child of the first LinearLayout inside the dialog's content
        // root.
        ViewGroup container = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ImageView picture = (ImageView) ((LinearLayout) container.getChildAt(0)).getChildAt(0);
        assertNotNull(picture.getDrawable());
        // Tapping the picture dismisses the dialog and starts function_code 2049 with the ad's URL
        // and page_from "payAd".
        picture.performClick();
        assertFalse(dialog.isShowing());
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(2049, forum.getIntExtra("function_code", 0));
        assertEquals("https://bbs.example/topic", forum.getStringExtra("page_url"));
        assertEquals("payAd", forum.getStringExtra("page_from"));
        com.qihoo.gamecenter.sdk.activity.ContainerActivity page = Robolectric.buildActivity(
                com.qihoo.gamecenter.sdk.activity.ContainerActivity.class, forum).setup().get();
        // The page's WebView is found by walking the decor view, and the test waits until it has
        // loaded the ad URL.
        waitFor(() -> "https://bbs.example/topic".equals(shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl()));
    }

    /**
     * Depth-first, pre-order search returning the first WebView found or null; the instanceof
     * check inside the loop condition stops a plain View before any cast.
     */
    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void noAdWithoutAmountOrWhenRecharging() throws Exception {
        // Resetting clears dialogs from earlier tests, so the final null means none of the four
        // calls showed one.
        ShadowDialog.reset();
        // Each call below covers one case: a first value of 100 instead of 600, isRecharge set,
        // show_pay_ad false, and an empty ad list.
        PayAdHelper.showAfterPay(new PayResponse.Result(100, 100), activity, new Intent());
        PayAdHelper.showAfterPay(new PayResponse.Result(600, 0), activity, new Intent().putExtra("isRecharge", true));
        PayAdHelper.showAfterPay(new PayResponse.Result(600, 0), activity, new Intent().putExtra("show_pay_ad", false));
        server.ads.clear();
        PayAdHelper.showAfterPay(new PayResponse.Result(600, 0), activity, new Intent());
        // The sleep and looper idle give background loading time to post a dialog before the
        // absence is asserted.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forumOpensSignedInInABrowser() throws Exception {
        // After TestEnv.browser, the forum intent is expected to target com.android.chrome.
        TestEnv.browser(activity);
        server.forumUrl = "https://forum.example/app";
        BbsHelper.openBbsAfterLogin(activity, null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", view.getPackage());
        // The forum URL arrives URL-encoded inside destUrl, with rd=rd present and bbsfrom=tuichu
        // as the last parameter.
        assertTrue(view.getDataString().contains("destUrl=https%3A%2F%2Fforum.example%2Fapp"));
        assertTrue(view.getDataString().contains("rd=rd"));
        assertTrue(view.getDataString().endsWith("bbsfrom=tuichu"));

        PrefUtil.putString(activity, "deeplink_white_list", "[\"gameunion://\"]");
        assertTrue(BbsHelper.openUrl(activity, "gameunion://room/1"));
        assertEquals("gameunion://room/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(StatReporter.events.stream().anyMatch(e -> e.startsWith("360sdk_support_gameunion_plugin_call")));
    }

    @Test
    public void forumWithoutBrowserToasts() {
        // With no browser, openUrl returns false and shows a toast saying no browser was found.
        assertFalse(BbsHelper.openUrl(activity, "https://forum.example/app"));
        assertEquals("找不到浏览器，无法打开论坛~~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameSettingsAreStored() throws Exception {
        // Each setting lands in a different store checked below: bbsUrl in SupportPrefs, smsNumber
        // in LoginPrefs, pay_activity 1 as HookConfig.hookPayActivity, float 2 as the float flash
        // preference, and deeplink as the white list.
        server.gameSetting = new JSONObject().put("bbsUrl", "https://forum.example/saved").put("kefuUrl", "https://help.example")
                .put("deeplink", new JSONArray().put("gameunion://")).put("pay_activity", 1).put("float", 2)
                .put("greeting", "hi").put("smsNumber", "10690").put("game_update", 1)
                .put("upGrade", new JSONObject().put("wukong", 1));
        server.update = new JSONObject().put("new_version", true).put("version_name", "2.0");
        GameSettingLoader.fetchGameSetting(activity);
        // The white list and the update info arrive separately, so the wait needs both before any
        // assertion.
        waitFor(() -> !PrefUtil.getString(activity, "deeplink_white_list", "").isEmpty() && GameUpdater.getInstance().lastInfo != null);
        assertEquals("https://forum.example/saved", SupportPrefs.getBbsUrl(activity));
        assertEquals("10690", LoginPrefs.getSmsNumber(activity, ""));
        assertTrue(HookConfig.hookPayActivity);
        assertEquals(2, SuspendPrefs.getFloatFlash(activity));
        // Android's org.json escapes "/" when serialising, so the stored array reads
        // gameunion:\/\/.
        assertEquals("[\"gameunion:\\/\\/\"]", PrefUtil.getString(activity, "deeplink_white_list", ""));
        // The toast names the version_name from server.update.
        waitFor(() -> "发现新版本 2.0".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void networkDiagnosisWritesItsReport() throws Exception {
        List<String> lines = new ArrayList<>();
        // A one-element array because the anonymous listener can only capture effectively final
        // locals; it counts onFinished calls.
        int[] finished = {0};
        Diagnoser.Listener listener = new Diagnoser.Listener() {
            @Override
            public void onProgress(String log) {
                lines.add(log);
            }

            @Override
            public void onFinished() {
                finished[0]++;
            }
        };
        String host = server.base().substring("http://".length());
        // The supplier yields the list of hosts to diagnose, here just the local server.
        DiagnoseLogicImpl noStorage = new DiagnoseLogicImpl(activity, () -> new String[] {host}, listener);
        noStorage.startDiagnose();
        waitFor(() -> finished[0] == 1);
        // The sleep and idle let a late second onFinished show up, so the following check proves
        // it fired exactly once.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
        // Without mounted external storage, diagnosis still finishes but writes no report.
        assertNull(noStorage.getReportPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 total, free and available blocks for the storage directory, so the second
        // run can write its report.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        DiagnoseLogicImpl diagnose = new DiagnoseLogicImpl(activity, () -> new String[] {host}, listener);
        diagnose.startDiagnose();
        waitFor(() -> finished[0] == 2);
        String report = new String(Files.readAllBytes(new File(diagnose.getReportPath()).toPath()));
        // The report file is named from a timestamp: 8 digits, 6 digits and 3 digits joined by
        // underscores, ending in .log.
        assertTrue(new File(diagnose.getReportPath()).getName().matches("\\d{8}_\\d{6}_\\d{3}\\.log"));
        assertTrue(report.contains("http " + host + ": status 200"));
        assertTrue(report.contains("tcp " + host + ": OK"));
        // The DNS line is only checked among the progress lines passed to onProgress, not in the
        // report.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("dns 127.0.0.1: 127.0.0.1")));
    }

    @Test
    public void textAndImageLists() throws Exception {
        TextListAdapter texts = new TextListAdapter(activity, Arrays.asList("a", "b"));
        assertEquals("b", texts.getItem(1));
        // getItem returns null on both sides of the valid range instead of throwing.
        assertNull(texts.getItem(2));
        assertNull(texts.getItem(-1));
        assertEquals("a", ((TextView) texts.getView(0, null, new ListView(activity))).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Bitmap> bound = new ArrayList<>();
        File cache = new File(activity.getCacheDir(), "grid");
        ListView list = new ListView(activity);
        // Three columns, matching getColumnCount; bindView records only calls that carry a loaded
        // bitmap.
        AbsImageAdapter grid = new AbsImageAdapter(activity, list, 30, 3) {
            @Override
            public View createView(Context context, int row) {
                return new LinearLayout(context);
            }

            @Override
            public void bindPlaceholder(int row, View convertView, int col) {
            }

            @Override
            public void bindView(int row, View convertView, int col, Bitmap bitmap, Object item) {
                if (bitmap != null) {
                    bound.add(bitmap);
                }
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public String getCacheDirName() {
                return cache.getPath();
            }
        };
        ImageInfo image = new ImageInfo();
        image.url = "http://popup.example/pic/grid.png";
        List<ImageInfo> images = new ArrayList<>(Arrays.asList(image));
        grid.setItems(images);
        list.setAdapter(grid);
        activity.setContentView(list);
        // Measuring and laying out at 480 by 800 makes the ListView create its rows, which starts
        // the image load.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        waitFor(() -> !bound.isEmpty());
        // The downloaded image is cached under a file named by HashUtil.hash of its URL.
        assertTrue(new File(cache, com.qihoo.gamecenter.sdk.common.util.HashUtil.hash(image.url)).exists());
        // Setting the same list again keeps a single row for the one image.
        grid.setItems(images);
        assertEquals(1, grid.getCount());
    }
}
