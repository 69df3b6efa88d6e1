/*
 * Drives the social screens of ContainerActivity under Robolectric against a LocalServer. Setup
 * signs in player0 and 24 more accounts, gives each a board score, and makes two of them friends
 * of player0. Each test starts a screen by passing an Intent with a function_code to
 * TestEnv.invoke along with the shared answers list. Every result a screen sends back is appended
 * to that list, in order. Loading runs asynchronously, so assertions that depend on server data
 * first wait with waitFor.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules;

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
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalix.a37_inapp.TestEnv;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter.AbsImageAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import localserver.LocalServer;

/** The rank board, the prompts and the invite settings, each started through Matrix. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    /**
     * JUnit creates a fresh test instance per method, so index 0 is always the first answer sent
     * back within the current test.
     */
    private final List<String> answers = new ArrayList<>();
    private Activity caller;
    private LocalServer server;
    /**
     * The uid of player0, the signed-in player whose friend set and privacy entry the tests read
     * back from the server.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The server issues a real token first and UserSession mirrors it;
        // invitesFromTheGlobalBoard later swaps in "expired" to reach the expired-login path.
        String token = server.signInAccount("player0");
        me = server.uidOf("player0");
        UserSession.signIn("player0", me, token);
        // A limit of 50 lets the first invite succeed; invitesFromTheGlobalBoard drops it to 2,
        // which player0's two friends already reach.
        server.friendLimit = 50;
        List<String> all = new ArrayList<>();
        // Scores run 1000, 990, … 760 for player0 to player24, so player i ranks i + 1 and player0
        // is first on board key "YOUR_QHOPENSDK_APPID/7".
        for (int i = 0; i < 25; i++) {
            server.signInAccount("player" + i);
            all.add(server.uidOf("player" + i));
            server.setScore("YOUR_QHOPENSDK_APPID/7", all.get(i), 1000 - i * 10);
        }
        // player0 gets exactly two friends; the friend list is then expected to hold 3 rows.
        server.friends.put(me, new HashSet<>(Arrays.asList(all.get(1), all.get(2))));
    }

    private ContainerActivity board() {
        // topnid "7" matches the "/7" ending of the score key written in setUp.
        return invoke(caller, new Intent().putExtra("function_code", 2109).putExtra("topnid", "7")
                .putExtra("screen_orientation", false), answers);
    }

    /**
     * The list's adapter must be a HeaderViewListAdapter or the cast throws; unwrapping it makes
     * counts exclude header and footer views.
     */
    private static ListAdapter rows(ContainerActivity screen, int listId) {
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }

    private static View row(ContainerActivity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // A null convertView makes the adapter inflate and bind a new row, so the returned view
        // reflects the current item state rather than a recycled on-screen row.
        return rows(screen, listId).getView(position, null, list);
    }

    @Test
    public void boardLoadsPagesAndAnswersOnBack() throws Exception {
        ContainerActivity screen = board();
        // The global board shows 20 of its 25 entries on the first page.
        waitFor(() -> rows(screen, 10000016).getCount() == 3 && rows(screen, 20000016).getCount() == 20);
        View first = row(screen, 10000016, 0);
        assertEquals(View.VISIBLE, first.findViewById(10000007).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(10000070).getVisibility());
        assertTrue(((TextView) screen.findViewById(10000075)).getText().toString().endsWith("后重置"));
        // player0 holds the top score, so its own rank line reads No.1.
        assertTrue(((TextView) screen.findViewById(20000062)).getText().toString().startsWith("您的排名：No.1"));
        // Position 3 shows rank 4: the rank is the zero-based position plus one.
        assertEquals("4", ((TextView) row(screen, 20000016, 3).findViewById(20000010)).getText().toString());
        // Position 1 holds player1, a friend, and position 3 holds player3, who is not a friend;
        // different row views are expected visible for each.
        assertEquals(View.VISIBLE, row(screen, 20000016, 1).findViewById(20000063).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 20000016, 3).findViewById(20000064).getVisibility());
        // No logged message may contain a "sign=" fragment.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("sign=")));
        AbsImageAdapter friends = (AbsImageAdapter) rows(screen, 10000016);
        // Setting the same items again must replace, not append; the count stays at 3.
        friends.setItems(friends.getItems());
        assertEquals(3, friends.getCount());

        ListView global = screen.findViewById(20000016);
        // The listener lives in a private ListView field, so reflection is used to call it
        // directly.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(global, "mOnScrollListener");
        // Items 15 to 19 visible out of 21 puts the view at its end; going idle there is expected
        // to load the remaining 5 entries.
        scrolling.onScroll(global, 15, 5, 21);
        scrolling.onScrollStateChanged(global, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> rows(screen, 20000016).getCount() == 25);
        // Once all 25 are loaded the footer is gone.
        assertEquals(0, global.getFooterViewsCount());

        // Clicking the same row twice toggles view 20000126 from visible to gone.
        global.performItemClick(row(screen, 20000016, 4), 4, 4);
        assertEquals(View.VISIBLE, row(screen, 20000016, 4).findViewById(20000126).getVisibility());
        global.performItemClick(row(screen, 20000016, 4), 4, 4);
        assertEquals(View.GONE, row(screen, 20000016, 4).findViewById(20000126).getVisibility());

        screen.onBackPressed();
        assertEquals(new JSONObject().put("errno", 0).put("errmsg", "finish").put("invite_count", 0).toString(), answers.get(0));
    }

    @Test
    public void invitesFromTheGlobalBoard() throws Exception {
        ContainerActivity screen = board();
        waitFor(() -> rows(screen, 20000016).getCount() == 20);
        // Row 5 is player5, not a friend of player0.
        Button invite = row(screen, 20000016, 5).findViewById(20000064);
        invite.performClick();
        // The click starts another ContainerActivity; building it from the recorded intent runs
        // that screen before the invite result is awaited.
        Robolectric.buildActivity(ContainerActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        waitFor(() -> !invite.isEnabled());
        // A successful invite disables the button and changes its label, and the server records
        // exactly one invite.
        assertEquals("已邀请", invite.getText().toString());
        assertEquals(1, server.invites.size());

        // With a limit of 2 and two friends already, this invite ends with the screen starting
        // function_code 2108, the code the prompt test below uses.
        server.friendLimit = 2;
        row(screen, 20000016, 6).findViewById(20000064).performClick();
        Robolectric.buildActivity(ContainerActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(2108, shadowOf(screen).getNextStartedActivity().getIntExtra("function_code", 0));

        // The server rejects the "expired" token and the screen toasts that the login has expired.
        UserSession.signIn("player0", me, "expired");
        row(screen, 20000016, 7).findViewById(20000064).performClick();
        Robolectric.buildActivity(ContainerActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        waitFor(() -> "您的登录已经过期，请重新登录游戏。".equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(10000072).performClick();
        launchNext(screen, ContainerActivity.class);
        // Idling the main looper runs the finish that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // invite_count is 1 because only the first of the three invites succeeded.
        assertEquals(1, new JSONObject(answers.get(0)).getInt("invite_count"));
    }

    @Test
    public void notLoggedInOrOffline() throws Exception {
        UserSession.signIn(null, null, null);
        ContainerActivity screen = board();
        // With no user in the session, view 10000019 is shown.
        assertEquals(View.VISIBLE, screen.findViewById(10000019).getVisibility());

        UserSession.signIn("player0", me, "t");
        ConnectivityManager cm = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the board show the third child of 20000021 and hide the
        // list.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen = board();
        TextView offline = (TextView) ((ViewGroup) screen.findViewById(20000021)).getChildAt(2);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, screen.findViewById(20000016).getVisibility());
    }

    @Test
    public void promptsAndInviteSettings() throws Exception {
        // The first prompt has dlg_type "ok"; clicking its third child answers "true".
        Intent ok = new Intent().putExtra("function_code", 2108).putExtra("dlg_type", "ok").putExtra("dlg_msg", "hi");
        ViewGroup view = (ViewGroup) ((ViewGroup) invoke(caller, ok, answers).findViewById(android.R.id.content)).getChildAt(0);
        view.getChildAt(2).performClick();
        Intent prompt = new Intent().putExtra("function_code", 2108).putExtra("dlg_ok", "好");
        view = (ViewGroup) ((ViewGroup) invoke(caller, prompt, answers).findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) view.getChildAt(2)).getChildAt(0).performClick();
        // Back on a prompt also answers "false".
        invoke(caller, prompt, answers).onBackPressed();
        assertEquals(Arrays.asList("true", "false", "false"), answers);

        ContainerActivity settings = invoke(caller, new Intent().putExtra("function_code", 2110), answers);
        // The settings screen's content root is the CheckBox itself.
        CheckBox allow = (CheckBox) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        allow.performClick();
        // Index 3 because the three prompt answers came first.
        waitFor(() -> answers.size() == 4);
        assertEquals(0, new JSONObject(answers.get(3)).getInt("errno"));
        // After unticking, the server holds "0" as player0's invite setting and the screen closes.
        assertEquals("0", server.privacy.get(me).getString("invite"));
        assertTrue(settings.isFinishing());
    }
}
