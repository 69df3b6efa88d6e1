/*
 * Tests the floating icon: FloatIconClickHandler turns menu entries and events into actions and
 * stat events, WuKongIconManager adds overlay views through WindowManager, and DrawableManager and
 * SuspendPrefs supply images and stored flags. Setup signs out both the user and game sessions,
 * clears StatReporter.events and builds a new handler on a plain activity. Menu entries are built
 * from JSON by entry(), and click() wraps one in MenuData and passes it to onMenuClick. Results
 * are read from started intents, toasts, the shadow window manager's view list and preferences.
 */
package com.qihoo.gamecenter.sdk.suspend;

import static com.prilalix.a37_inapp.TestEnv.launchNext;
import static com.prilalix.a37_inapp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.prilalix.a37_inapp.TestEnv;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.SdkState;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.suspend.data.FloatDataManager;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatIconClickHandler;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconCallback;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.wukong.WuKongData;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.wukong.WuKongIconManager;
import com.qihoo.gamecenter.sdk.suspend.model.entity.CurrgameConfigEntity;
import com.qihoo.gamecenter.sdk.suspend.settings.SuspendPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/** The floating icon: its menu, the live icon, its images and its preferences. */
@RunWith(RobolectricTestRunner.class)
public class FloatIconTest {
    private Activity activity;
    private LocalServer server;
    private FloatIconClickHandler handler;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkState.currentContext = activity;
        UserSession.signIn(null, null, null);
        UserSession.setGameLogin(null, null);
        // Clearing makes event indices in eventsReportExposureAndClicks start at 0.
        StatReporter.events.clear();
        handler = new FloatIconClickHandler(activity);
    }

    /**
     * Every entry shares pkg_name "com.game" and the com.target.Main target; the id chooses which
     * action onMenuClick takes.
     */
    private static CurrgameConfigEntity entry(String id, String url, String params) throws Exception {
        return new CurrgameConfigEntity(new JSONObject().put("id", id).put("pkg_name", "com.game").put("url", url)
                .put("params", params).put("target_package", "com.target").put("activity_name", "com.target.Main"));
    }

    private void click(String id, String url) throws Exception {
        // Every clicked entry carries params {"k":1}, which menuEntriesOpenTheirPages reads back
        // from the launched intent.
        handler.onMenuClick(new FloatingIconCallback.MenuData(entry(id, url, "{\"k\":1}")));
    }

    @Test
    public void eventsReportExposureAndClicks() throws Exception {
        List<CurrgameConfigEntity> menu = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            menu.add(entry("item" + i, "", ""));
        }
        FloatDataManager.getInstance().setMenuList(menu);
        // The first event adds exactly 4 stat events.
        handler.onEvent(1);
        assertEquals(4, StatReporter.events.size());
        handler.onEvent(4);
        // Index 5 exists only if onEvent(4) added at least two events; the sixth names item5.
        assertTrue(StatReporter.events.get(5).startsWith("360FloatSdk_show_after_click_item5"));
        handler.onEvent(5);
        assertTrue(StatReporter.events.contains("360sdk_support_floaticon_click_total {from=base_icon}"));
        // Exactly one menu-item exposure event is expected for each of the six entries.
        assertEquals(6, StatReporter.events.stream().filter(e -> e.startsWith("360sdk_support_base_floaticon_show_menu_item_total")).count());
    }

    @Test
    public void menuEntriesOpenTheirPages() throws Exception {
        click("float_live", "room9");
        assertEquals("wukong://room/room9", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(SuspendPrefs.hasWukongRemindToday(activity));

        click("float_board", "");
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(2104, board.getIntExtra("function_code", 0));
        assertTrue(board.getStringExtra("WEBVIEW_LAYER_EXTRA_URL").contains("bulletin"));

        // The setting entry starts no activity.
        click("float_setting", "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        click("float_other", "");
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.target.Main", other.getComponent().getClassName());
        // The target activity receives the entry's params nested under a "params" key.
        assertEquals(1, new JSONObject(other.getStringExtra("params")).getJSONObject("params").getInt("k"));
    }

    @Test
    public void walletSignsInFirst() throws Exception {
        server.passwords.put("gamer", "pw");
        // With no game login, the wallet entry first opens login screen 257.
        click("float_wallet", "");
        ContainerActivity login = launchNext(activity, ContainerActivity.class);
        assertEquals(257, login.getIntent().getIntExtra("function_code", 0));
        // In the login form, child 0 is the account, child 1 the password and child 3 the submit
        // control.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("gamer");
        ((EditText) form.getChildAt(1)).setText("pw");
        form.getChildAt(3).performClick();
        waitFor(login::isFinishing);
        assertNotNull(UserSession.getGameToken());
        // After login, the wallet screen opens and shows the account name.
        ContainerActivity wallet = launchNext(activity, ContainerActivity.class);
        TextView page = (TextView) ((ViewGroup) wallet.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("钱包：gamer", page.getText().toString());

        click("float_activity", "");
        assertEquals("com.target.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsToastButAlarmClockOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, a regular entry only toasts a network error and starts nothing, while
        // game_alarm_clock still launches its target.
        click("float_other", "");
        assertEquals("网络环境不通，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click("game_alarm_clock", "");
        assertEquals("com.target.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void liveIconDragsTapsAndGoes() throws Exception {
        List<Boolean> visible = new ArrayList<>();
        List<View> taps = new ArrayList<>();
        // Every visibility change is recorded; showing then destroying is expected to give true
        // then false.
        WuKongIconManager icons = new WuKongIconManager(activity, visible::add);
        WuKongData.Entry icon = new WuKongData.Entry();
        WuKongData.Entry menu = new WuKongData.Entry();
        menu.text = "直播中";
        icons.showIcon(icon, menu, taps::add);
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // showIcon adds two windows; the test takes the second-to-last one as the icon.
        View view = views.get(views.size() - 2);

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // A drag far beyond the screen is not a tap; on release the icon snaps to the right edge
        // minus a 10 dp margin, so at density 1.5 the margin is 15 and a 480 px width gives x 465.
        touch(view, MotionEvent.ACTION_MOVE, 100000, 100000);
        touch(view, MotionEvent.ACTION_UP, 100000, 100000);
        assertTrue(taps.isEmpty());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int margin = Math.round(10 * activity.getResources().getDisplayMetrics().density);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - margin, params.x);

        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        // A move of 2 by 1 px between down and up still counts as a tap.
        touch(view, MotionEvent.ACTION_UP, 52, 51);
        assertEquals(1, taps.size());

        int before = views.size();
        icons.destroy();
        // destroy removes both windows and saves the icon's x position.
        assertEquals(before - 2, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        assertEquals(params.x, SuspendPrefs.getFloatX(activity));
        assertEquals(java.util.Arrays.asList(true, false), visible);
    }

    @Test
    public void secondLiveIconReplacesTheFirst() {
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int before = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
        WuKongIconManager icons = new WuKongIconManager(activity, visible -> { });
        WuKongData.Entry menu = new WuKongData.Entry();
        menu.text = "直播中";
        icons.showIcon(new WuKongData.Entry(), menu, null);
        // Showing a second icon must remove the first one's windows, so after destroy the count is
        // back to where it started; a null tap listener is accepted.
        icons.showIcon(new WuKongData.Entry(), menu, null);
        icons.destroy();
        assertEquals(before, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
    }

    @Test
    public void drawablesAndPreferences() {
        DrawableManager images = DrawableManager.getInstance(activity);
        assertNotNull(images.getDrawable(1073741843));
        // An unknown id yields null instead of throwing, and 1073741843 has a plain drawable but
        // no nine-patch.
        assertNull(images.getDrawable(12345));
        assertNull(images.getNinePatchDrawable(1073741843));
        View view = new View(activity);
        images.applyStateBackground(view, 1073741898, 1073741901, 1073741898);
        assertTrue(view.getBackground() instanceof StateListDrawable);

        UserSession.signIn("a", "userA", "t");
        // The red-point flag is stored per signed-in user: set for userA, unseen by userB, and
        // seen again once userA signs back in.
        SuspendPrefs.setRedPointFlag(activity, "com.game", true);
        UserSession.signIn("b", "userB", "t");
        assertFalse(SuspendPrefs.getRedPointFlag(activity, "com.game"));
        UserSession.signIn("a", "userA", "t");
        assertTrue(SuspendPrefs.getRedPointFlag(activity, "com.game"));
        SuspendPrefs.setAutoLogin(activity, false);
        assertFalse(SuspendPrefs.getAutoLogin(activity));
    }
}
