/*
 * Runs a two-tab ranking screen with a paged friend ranking and a paged global ranking, each shown
 * in a ListView with its own adapter, footer, loading view and 40dp header strip.
 * createContentView builds the tabs and a hidden no-login overlay. onCreateControl then wires
 * lists, footers and retry views and calls updateContentState, which either shows the overlay or
 * starts a FriendRankTask and a GlobalRankTask for the first page. The tasks write back into the
 * package-private offsets, end and loading flags, countdown and self-rank fields, then call
 * showFriendRank or showGlobalRank and the footer updaters. Scrolling to the end or tapping a
 * footer asks for the next 20 rows from the current offset.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.common.view.ViewPagerTabView;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.social.plugin.ErrorMessages;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankEntry;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.GlobalRankViewFactory;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankListenerHolder;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankViewFactory;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter.EndlessScrollListener;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls.OnlineGlobalLoadingView;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls.OnlineLoadingView;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.TextSizes;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRankControl
        extends BaseControl {
    private ListView friendList;
    private ListView globalList;
    private FriendRankListAdapter friendAdapter;
    private GlobalFriendRankListAdapter globalAdapter;
    /**
     * Footers stay null if the network was down while the tabs were built; every footer method
     * then returns at its first check.
     */
    private View friendFooter;
    private View globalFooter;
    private View friendHeader;
    private View globalHeader;
    /**
     * Full-size overlay created in createContentView; shown instead of the tabs when there is no
     * access token, and by the friend task when it gets error 4001.
     */
    View emptyView;
    /**
     * 40dp strips that hold the friend and global headers; hidden until a page loads successfully
     * and again on restart or any failure.
     */
    RelativeLayout friendRankLayout;
    RelativeLayout globalRankLayout;
    /**
     * Number of rows each adapter holds, taken from getCount after each page; sent as start of the
     * next request and used to number new rows.
     */
    int friendOffset = 0;
    int globalOffset = 0;
    /**
     * Set by a task when a page returns fewer than 20 rows; stops endless-scroll loading and makes
     * the footer updaters post footer removal.
     */
    boolean friendEnd = false;
    boolean globalEnd = false;
    /**
     * True while a task for that list is running; the friend task sets it in its background step,
     * the global task when it builds its request, and every completion branch clears it.
     */
    boolean friendLoading = false;
    boolean globalLoading = false;
    /**
     * Own score and one-based rank in the global list, kept as strings; filled once by
     * GlobalRankTask and rendered by updateGlobalSelfRank.
     */
    String selfRank = "";
    String selfScore = "";
    /**
     * Friend reset countdown as the server sends it, for example 2天3小时15分钟; while empty, no notice
     * is written.
     */
    String countdown = "";
    /**
     * The global rows fetched so far. It is compared against 100 to refuse further loads from the
     * footer.
     */
    int globalFetched = 0;
    /**
     * Found in initTabs; updateContentState dereferences both without a null check, so initTabs
     * must run before it.
     */
    OnlineLoadingView friendLoadingView = null;
    OnlineGlobalLoadingView globalLoadingView = null;

    private ViewPagerTabView tabView;
    private ViewPagerTabView.Tab friendTab;
    private ViewPagerTabView.Tab globalTab;
    private String title;

    /**
     * One listener shared by both adapters, cleared in onDestroyControl.
     */
    private RankListenerHolder.RankListener dataCache = new RankListenerHolder.RankListener();

    public FriendRankControl(ActivityHost activity, Intent intent) {
        super(activity, intent);
    }

    /**
     * Only writes a log line; called from onDestroyControl.
     */
    private void unregisterCloseReceiver() {
        AppLogger.info("TopFriendListActivity", "unregisterCloseReceiver Entry!");
    }

    @Override
    public void onCreateControl(Bundle savedInstanceState) {
        RequestUtils.setupWindow(this.activity.getWindow());
        super.onCreateControl(savedInstanceState);
        // initTabs reads tabView and the tab content views, which only createContentView assigns,
        // so the content view must exist by this point.
        initTitle();
        initTabs();
        setTitle(title);
        View view = RankViewFactory.RankViewFactoryImpl.createRootView(this.activity);
        bindCloseButton(view);
        setContentView(view);

        // Runs last because it touches emptyView, both loading views and both rank strips, all
        // prepared above.
        updateContentState();
    }

    private void bindCloseButton(View view) {
        // Tapping close launches another activity through Matrix, forwarding screen_orientation
        // from this control's intent (true when absent) and ignoring the callback's data.
        ImageView close = (ImageView) view.findViewById(10000072);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("function_code", 526);
                intent.putExtra("is_in_sdk_call", true);
                intent.putExtra("screen_orientation", FriendRankControl.this.intent.getBooleanExtra("screen_orientation", true));
                Matrix.invokeActivity(FriendRankControl.this.activity, intent, new IDispatcherCallback() {
                    @Override
                    public void onFinished(String data) {

                    }
                });
            }
        });
    }

    /**
     * Hook both tasks call after a non-empty page is shown; empty here.
     */
    protected void onRankChanged() {

    }

    /**
     * With no access token only the overlay is visible: spinners and rank strips are hidden and no
     * request is made.
     */
    private void updateContentState() {
        if (TextUtils.isEmpty(UserSession.getAccessToken())) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.friendLoadingView.setVisibility(View.GONE);
            this.globalLoadingView.setVisibility(View.GONE);
            this.friendRankLayout.setVisibility(View.GONE);
            this.globalRankLayout.setVisibility(View.GONE);
        } else {
            showLoggedInContent();
        }
    }

    /**
     * With no network both tabs go to the offline state without a request. Otherwise the first
     * page of each list is requested and both spinners are shown; the tasks' completion handlers
     * hide them.
     */
    private void showLoggedInContent() {
        this.emptyView.setVisibility(View.GONE);
        if (!RequestUtils.isNetworkAvailable(this.activity)) {
            this.friendLoadingView.showOffline();
            this.globalLoadingView.showOffline();
            this.friendRankLayout.setVisibility(View.GONE);
            this.globalRankLayout.setVisibility(View.GONE);
        } else {
            // false marks a first-page load, so a failure is shown in the loading view rather than
            // in the footer.
            fetchFriendRank(false);
            fetchGlobalRank(false);
            if (friendLoadingView != null) {
                this.friendLoadingView.showLoading();
            }
            if (globalLoadingView != null) {
                this.globalLoadingView.showLoading();
            }
        }
    }

    @Override
    public void onDestroyControl() {
        super.onDestroyControl();
        unregisterCloseReceiver();
        // Releases both adapters and clears the shared listener after the base teardown.
        if (this.friendAdapter != null) {
            this.friendAdapter.release(true);
        }
        if (this.globalAdapter != null) {
            this.globalAdapter.release(true);
        }
        this.dataCache.clear();
    }

    /**
     * Sets the fixed title only when the activity has an intent; otherwise title stays null when
     * passed to setTitle.
     */
    private void initTitle() {
        if (this.activity.getIntent() != null) {
            this.title = "排行榜";
        }
    }

    private void initTabs() {
        // Tab 0 is the friend list and tab 1 the global list, the order in which createContentView
        // adds them.
        this.friendTab = this.tabView.getTab(0);
        this.friendList = ((ListView) this.friendTab.contentView.findViewById(10000016));
        this.friendAdapter = new FriendRankListAdapter(this.activity, this.friendList, 100, this.intent);
        this.friendAdapter.setListener(this.dataCache);
        // The footer goes in before setAdapter, which older Android versions require for ListView
        // footers.
        initFriendFooter();
        this.friendList.setAdapter(this.friendAdapter);
        // Endless scroll asks for more only until friendEnd is set; loadMoreFriends also skips
        // while a friend load is running.
        this.friendList.setOnScrollListener(new EndlessScrollListener(this.friendAdapter) {
            @Override
            protected void loadMore() {
                if (!FriendRankControl.this.friendEnd) {
                    FriendRankControl.this.loadMoreFriends();
                }
            }
        });
        this.globalTab = this.tabView.getTab(1);
        this.globalList = ((ListView) this.globalTab.contentView.findViewById(20000016));
        this.globalAdapter = new GlobalFriendRankListAdapter(this.activity, this.globalList, 100, this.intent);
        this.globalAdapter.setListener(this.dataCache);
        initGlobalFooter();
        this.globalList.setAdapter(this.globalAdapter);
        this.globalList.setOnScrollListener(new EndlessScrollListener(this.globalAdapter) {
            @Override
            protected void loadMore() {
                if (!FriendRankControl.this.globalEnd) {
                    FriendRankControl.this.loadMoreGlobal();
                }
            }
        });
        this.friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Taps do nothing without network; checkNetwork is given the not-connected message
                // to show.
                if (!RequestUtils.checkNetwork(FriendRankControl.this.activity, ErrorMessages.getMessage(ErrorMessages.MessageKey.network_not_connected), null)) {
                    AppLogger.info("TopFriendListActivity", "net work inavailable return");

                    return;
                }
                // The tapped row's holder supplies the qid compared with the adapter's current
                // filter.
                FriendRankListAdapter.FriendRankItemHolder holder = FriendRankControl.this.friendAdapter.getHolder(view);
                String filterQid = FriendRankControl.this.friendAdapter.getFilterQid();
                // Tapping the already selected entry clears the selection
                if ((TextUtils.isEmpty(filterQid)) || (!filterQid.equals(holder.entry.qid))) {
                    FriendRankControl.this.friendAdapter.setFilterQid(holder.entry.qid);
                } else {
                    FriendRankControl.this.friendAdapter.setFilterQid(null);
                }
                FriendRankControl.this.friendAdapter.notifyDataSetChanged();
            }
        });
        this.globalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (!RequestUtils.checkNetwork(FriendRankControl.this.activity, ErrorMessages.getMessage(ErrorMessages.MessageKey.network_not_connected), null)) {
                    AppLogger.info("TopFriendListActivity", "net work inavailable return");

                    return;
                }
                GlobalFriendRankListAdapter.GlobalRankItemHolder holder = FriendRankControl.this.globalAdapter.getHolder(view);
                String filterQid = FriendRankControl.this.globalAdapter.getFilterQid();
                // Same toggle as the friend list: a different qid selects that row, the selected
                // qid clears it, and notifyDataSetChanged redraws with the change.
                if ((TextUtils.isEmpty(filterQid)) || (!filterQid.equals(holder.entry.qid))) {
                    FriendRankControl.this.globalAdapter.setFilterQid(holder.entry.qid);
                } else {
                    FriendRankControl.this.globalAdapter.setFilterQid(null);
                }
                FriendRankControl.this.globalAdapter.notifyDataSetChanged();
            }
        });
        // Loading views are looked up after both lists are wired, and init runs before any retry
        // listener is attached.
        this.friendLoadingView = ((OnlineLoadingView) this.friendTab.contentView.findViewById(10000021));
        this.globalLoadingView = ((OnlineGlobalLoadingView) this.globalTab.contentView.findViewById(20000021));
        this.friendLoadingView.init();
        this.globalLoadingView.init();

        // Retry starts a non-footer load from the current offset, which is 0 if no page has
        // arrived yet.
        this.friendLoadingView.setOnClickListener(new OnlineLoadingView.RetryListener() {
            @Override
            public void onRetry() {
                FriendRankControl.this.fetchFriendRank(false);
            }
        });
        this.globalLoadingView.setOnClickListener(new OnlineGlobalLoadingView.RetryListener() {
            @Override
            public void onRetry() {
                FriendRankControl.this.fetchGlobalRank(false);
            }
        });
    }

    private void initFriendFooter() {
        // Without network at setup no footer is created, so this list has no footer to show,
        // update or remove later.
        if (!RequestUtils.checkNetwork(this.activity, ErrorMessages.getMessage(ErrorMessages.MessageKey.network_not_connected), null)) {
            AppLogger.info("TopFriendListActivity", "net work inavailable return");

            return;
        }
        this.friendFooter = RankViewFactory.RankViewFactoryImpl.createFooter(this.activity);
        // Passing null data and false keeps the footer from being selectable as a list item.
        this.friendList.addFooterView(this.friendFooter, null, false);
        this.friendFooter.findViewById(10000034).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the footer spinner at once, then loads 500 ms later through the view's
                // message queue.
                FriendRankControl.this.updateFriendFooter(true, true);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FriendRankControl.this.loadMoreFriends();
                    }
                }, 500L);
            }
        });
        // friendOffset is still 0 here, so this call returns at its first check and the footer
        // keeps the visibility the factory gave it.
        updateFriendFooter(false, false);
    }

    private void initGlobalFooter() {
        if (!RequestUtils.checkNetwork(this.activity, ErrorMessages.getMessage(ErrorMessages.MessageKey.network_not_connected), null)) {
            AppLogger.info("TopFriendListActivity", "net work inavailable return");

            return;
        }
        this.globalFooter = GlobalRankViewFactory.GlobalRankViewFactoryImpl.createFooter(this.activity);
        this.globalList.addFooterView(this.globalFooter, null, false);
        this.globalFooter.findViewById(20000034).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once 100 global rows have arrived the footer shows a toast instead of loading;
                // five full pages of 20 bring globalFetched to 100.
                if (FriendRankControl.this.globalFetched >= 100) {
                    ToastUtil.show(FriendRankControl.this.activity, "前100名是你前进的动力，后面的不给你看咯～", 1, 80);
                } else {
                    FriendRankControl.this.updateGlobalFooter(true, true);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FriendRankControl.this.loadMoreGlobal();
                        }
                    }, 500L);
                }
            }
        });
        // The global updater has no offset check, so this call hides the new footer right away.
        updateGlobalFooter(false, false);
    }

    /**
     * recover true shows the footer with the spinner when loading, or the reload view when not;
     * recover false hides it. Once friendEnd is set, any call instead sends message 1 so the
     * handler removes the footer. Nothing happens without a footer or before the first page
     * (friendOffset 0).
     */
    final void updateFriendFooter(boolean recover, boolean loading) {
        if ((this.friendFooter == null) || (this.friendOffset <= 0) || (this.friendList == null)) {
            return;
        }
        if ((this.friendEnd) && (this.friendHandler != null)) {
            this.friendHandler.sendEmptyMessage(1);
        } else if (recover) {
            this.friendFooter.setVisibility(View.VISIBLE);
            View xl_roundloading = this.friendFooter.findViewById(10000030);
            View xl_reload = this.friendFooter.findViewById(10000033);
            xl_roundloading.setVisibility(loading ? View.VISIBLE : View.GONE);
            xl_reload.setVisibility(loading ? View.GONE : View.VISIBLE);
        } else {
            this.friendFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as updateFriendFooter for the global footer, except that it also acts before any
     * global rows are loaded.
     */
    final void updateGlobalFooter(boolean recover, boolean loading) {
        if ((this.globalFooter == null) || (this.globalList == null)) {
            return;
        }
        if ((this.globalEnd) && (this.globalHandler != null)) {
            this.globalHandler.sendEmptyMessage(1);
        } else if (recover) {
            this.globalFooter.setVisibility(View.VISIBLE);
            View xl_roundloading = this.globalFooter.findViewById(20000030);
            View xl_reload = this.globalFooter.findViewById(20000033);
            xl_roundloading.setVisibility(loading ? View.VISIBLE : View.GONE);
            xl_reload.setVisibility(loading ? View.GONE : View.VISIBLE);
        } else {
            this.globalFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Skips while a friend load is running, shows the footer spinner, then requests the page that
     * starts at friendOffset.
     */
    private void loadMoreFriends() {
        if (this.friendLoading) {
            return;
        }
        updateFriendFooter(true, true);
        fetchFriendRank(true);
    }

    /**
     * Stops at globalEnd; the running-load check is left to fetchGlobalRank.
     */
    private void loadMoreGlobal() {
        if (this.globalEnd) {
            return;
        }
        updateGlobalFooter(true, true);
        fetchGlobalRank(true);
    }

    // Removes the footer once the end of the list has been reached
    private Handler friendHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the looper of the thread that constructed the
            // control, so footer removal runs as its own message after updateFriendFooter returns.
            if (msg.what == 1) {
                FriendRankControl.this.removeFriendFooter();
            }
        }
    };
    private Handler globalHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                FriendRankControl.this.removeGlobalFooter();
            }
        }
    };

    /**
     * A second removal finds no footer attached and ListView just returns false.
     */
    private void removeFriendFooter() {
        if ((this.friendFooter == null) || (this.friendList == null)) {
            return;
        }
        this.friendList.removeFooterView(this.friendFooter);
    }

    private void removeGlobalFooter() {
        if ((this.globalFooter == null) || (this.globalList == null)) {
            return;
        }
        this.globalList.removeFooterView(this.globalFooter);
    }

    /**
     * friendLoading is only set once a task's background step has begun, so this check covers
     * tasks that are already running.
     */
    private void fetchFriendRank(boolean fromFooter) {
        if (this.friendLoading) {
            return;
        }
        new FriendRankTask(this, fromFooter).execute();
    }

    private void fetchGlobalRank(boolean fromFooter) {
        if (this.globalLoading) {
            return;
        }
        new GlobalRankTask(this, fromFooter).execute();
    }

    /**
     * Numbers rows by position after those already loaded: with friendOffset 20, the items at
     * indices 0 and 1 get ranks 21 and 22. Null entries take an index but get no rank. The offset
     * then becomes the adapter count, which is the start of the next request.
     */
    final void showFriendRank(List<RankEntry> items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            RankEntry item = items.get(i);
            if (item != null) {
                item.rank = (this.friendOffset + i + 1);
            }
        }
        this.friendAdapter.appendItems(items);
        this.friendOffset = this.friendAdapter.getCount();
        this.friendAdapter.notifyDataSetChanged();

        // Reads countdown, so the task must store it before calling showFriendRank.
        updateFriendCountdown();
    }

    /**
     * Splits countdown on the day, hour and minute markers: 2天3小时15分钟 gives 2, 3 and 15, each
     * shown in orange. The text must hold all three markers in that order; an empty countdown
     * leaves the notice as it was.
     */
    private void updateFriendCountdown() {
        TextView refresh_notice = (TextView) this.friendHeader.findViewById(10000075);
        if (!this.countdown.equals("")) {
            String[] split1 = this.countdown.split("天");
            String[] split2 = split1[1].split("小时");
            String[] split3 = split2[1].split("分钟");
            String content = String.format("好友排行数据将在 <font color=\"#ff7e00\">%s</font>天<font color=\"#ff7e00\">%s</font>小时<font color=\"#ff7e00\">%s</font>分钟 后重置", split1[0], split2[0], split3[0]);
            refresh_notice.setText(Html.fromHtml(content));
        }
    }

    /**
     * Numbers rows from globalOffset the same way as showFriendRank, then refreshes the header
     * from selfScore and selfRank.
     */
    final void showGlobalRank(List<RankEntry> items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            RankEntry item = items.get(i);
            if (item != null) {
                item.rank = (this.globalOffset + i + 1);
            }
        }
        this.globalAdapter.appendItems(items);
        this.globalOffset = this.globalAdapter.getCount();
        this.globalAdapter.notifyDataSetChanged();

        updateGlobalSelfRank();
    }

    /**
     * A score of "0" means not ranked. Otherwise the one-based selfRank chooses a remark by tier:
     * 1–3, 4–10, 11–20, 21–50, 51–100, or above 100. For example "7" shows No.7 with the 4–10
     * remark. An empty selfRank leaves the text unchanged; a non-empty one must be numeric.
     */
    private void updateGlobalSelfRank() {
        TextView score_rank = (TextView) this.globalHeader.findViewById(20000062);
        if (this.selfScore.equals("0")) {
            score_rank.setText("您尚未上榜，继续努力吧～");
        } else if (!this.selfRank.equals("")) {
            int rankNum = Integer.parseInt(this.selfRank);
            String content = String.format("您的排名：<font color=\"#ff7e00\">%s</font>", "No." + this.selfRank);
            score_rank.setText(Html.fromHtml(content));
            if (rankNum <= 3) {
                score_rank.append(" 狂拽酷炫吊炸天！");
            } else if (rankNum <= 10) {
                score_rank.append(" 你这么厉害，你爸妈知道吗？！");
            } else if (rankNum <= 20) {
                score_rank.append(" 距离绝世高手，只差一步啦～");
            } else if (rankNum <= 50) {
                score_rank.append(" 小有成就，不能松懈哦～");
            } else if (rankNum <= 100) {
                score_rank.append(" 还不错，向前冲吧！");
            } else {
                score_rank.append(" 您尚未上榜，继续努力吧～");
            }
        }
    }

    /**
     * Empty override of a base-class hook.
     */
    @Override
    protected void onRankReset() {
    }

    @Override
    public void onRestartControl() {
        super.onRestartControl();

        // Restart empties both lists and resets their offsets, then reruns the token and network
        // check, which requests page one again.
        this.friendOffset = 0;
        this.globalOffset = 0;
        this.friendAdapter.clearAll(true);
        this.globalAdapter.clearAll(true);
        this.friendRankLayout.setVisibility(View.GONE);
        this.globalRankLayout.setVisibility(View.GONE);

        updateContentState();
    }

    @Override
    public void onResumeControl() {
        super.onResumeControl();
    }

    @Override
    protected void onClose() {
        // Close and back both report the result before the base class handles the event.
        notifyFinish();
        super.onClose();
    }

    @Override
    public void onBackPressedControl() {
        notifyFinish();
        super.onBackPressedControl();
    }

    /**
     * Sends errno 0 and invite_count from the global adapter (0 if there is none) through the
     * activity callback. If building the JSON throws, a fixed result without invite_count is sent
     * instead. The host activity must be a ControllableActivity.
     */
    private void notifyFinish() {
        String result;
        try {
            JSONObject obj = new JSONObject();
            int count = 0;
            if (this.globalAdapter != null) {
                count = this.globalAdapter.getInviteCount();
            }
            obj.put("errno", 0);
            obj.put("errmsg", "finish");
            obj.put("invite_count", count);
            result = obj.toString();
        } catch (Throwable e) {
            AppLogger.error("TopFriendListActivity", "notifyResult error!", e);
            e.printStackTrace();
            result = "{\"errno\":0, \"errmsg\":\"finish\"}";
        }
        ((ControllableActivity) this.activity).execCallback(result);
    }

    /**
     * Reduces a response to its data.all array: {"errno":0,"data":{"all":[a,b],"self":{}}} becomes
     * {"data":[a,b]}. If body is not JSON or has no data object or no all array, body comes back
     * unchanged. Both tasks use it to build what RankCache saves.
     */
    String extractAllData(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject data = json.getJSONObject("data");
            if (data != null) {
                JSONArray all = data.optJSONArray("all");
                if (all != null) {
                    json = new JSONObject();
                    json.put("data", all);
                    return json.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * Vertical stack: a weight-1 frame holding the friend loading view takes the height left over
     * by the 40dp rank strip with the friend header. It assigns friendRankLayout and friendHeader,
     * which later code dereferences, and starts the strip hidden.
     */
    private View createFriendTab(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout contentFrame = new FrameLayout(context);
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        root.addView(contentFrame);

        this.friendRankLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(context, 40.0f));
        // Pins the 40dp rank strip to the bottom of the tab.
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        this.friendRankLayout.setLayoutParams(headerParams);
        root.addView(this.friendRankLayout);

        this.friendHeader = RankViewFactory.RankViewFactoryImpl.createFriendHeader(context);
        this.friendRankLayout.addView(this.friendHeader);
        this.friendRankLayout.setVisibility(View.GONE);

        contentFrame.addView(RankViewFactory.RankViewFactoryImpl.createFriendLoading(context));

        return root;
    }

    /**
     * Global counterpart of createFriendTab; it assigns globalRankLayout and globalHeader and
     * starts the strip hidden.
     */
    private View createGlobalTab(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout contentFrame = new FrameLayout(context);
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        root.addView(contentFrame);

        this.globalRankLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(context, 40.0f));
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        this.globalRankLayout.setLayoutParams(headerParams);
        root.addView(this.globalRankLayout);

        this.globalHeader = GlobalRankViewFactory.GlobalRankViewFactoryImpl.createGlobalHeader(context);
        this.globalRankLayout.addView(this.globalHeader);
        this.globalRankLayout.setVisibility(View.GONE);

        contentFrame.addView(GlobalRankViewFactory.GlobalRankViewFactoryImpl.createGlobalLoading(context));

        return root;
    }

    @Override
    protected View createContentView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.WHITE);

        this.tabView = new ViewPagerTabView(context, 0, this.tabListener);

        ViewPagerTabView.Tab tab1 = new ViewPagerTabView.Tab(createTabTitle(context, "好友排行"), createFriendTab(context));
        this.tabView.addTab(tab1);
        ViewPagerTabView.Tab tab2 = new ViewPagerTabView.Tab(createTabTitle(context, "全球排行"), createGlobalTab(context));
        this.tabView.addTab(tab2);
        this.tabView.build();
        this.tabView.selectTab(0);
        layout.addView(this.tabView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout noLoginLayout = new RelativeLayout(context);
        noLoginLayout.setId(10000019);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        noLoginLayout.setLayoutParams(param);
        noLoginLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
        noLoginLayout.setVisibility(View.GONE);
        layout.addView(noLoginLayout);

        TextView logon_tv = new TextView(context);
        logon_tv.setId(10000020);
        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mlp.topMargin = DensityUtil.dipToPx(context, 136.6f);
        logon_tv.setLayoutParams(mlp);
        logon_tv.setCompoundDrawablePadding(DensityUtil.dipToPx(context, 20.0f));
        DrawableHelper.setDrawables(logon_tv, 0, 1073741827, 0, 0);
        logon_tv.setGravity(Gravity.CENTER_HORIZONTAL);
        logon_tv.setText("您还没有登录，不能邀请好友");
        logon_tv.setTextColor(Color.parseColor("#FF666666"));
        logon_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSizes.hintTextSize);
        noLoginLayout.addView(logon_tv);

        this.emptyView = noLoginLayout;

        return layout;
    }

    /**
     * The title TextView gets id 1 so tabListener can find it again to recolor it.
     */
    private View createTabTitle(Context context, String title) {
        FrameLayout layout = new FrameLayout(context);
        TextView title_tv = new TextView(context);
        title_tv.setId(1);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        title_tv.setLayoutParams(layoutParams);
        title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSizes.tabTextSize);
        title_tv.setTextColor(Color.parseColor("#666666"));
        title_tv.setText(title);
        layout.addView(title_tv);
        return layout;
    }

    /**
     * Colors the selected tab title orange and the unselected one back to the gray that
     * createTabTitle starts with.
     */
    private ViewPagerTabView.TabListener tabListener = new ViewPagerTabView.TabListener() {
        @Override
        public void onTabSelected(int position, ViewPagerTabView.Tab tab) {
            TextView title_tv = (TextView) tab.titleView.findViewById(1);
            title_tv.setTextColor(Color.parseColor("#ff7e00"));
        }

        @Override
        public void onTabUnselected(int position, ViewPagerTabView.Tab tab) {
            TextView title_tv = (TextView) tab.titleView.findViewById(1);
            title_tv.setTextColor(Color.parseColor("#666666"));
        }
    };
}
