/*
 * Loads one page of up to 20 global-ranking rows plus the player's own score and rank, then
 * applies them to FriendRankControl. The flow mirrors FriendRankTask: a request through
 * HttpRequester with a listener that holds this task, caching of the all array, nickname
 * conversion, RankParser, and one completion branch per outcome. buildGlobalRequest sets the
 * global busy flag and every completion branch clears it. On success it also advances
 * globalFetched and stores selfScore and selfRank the first time.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils.Param;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankParser;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankResult;
import com.qihoo.gamecenter.sdk.social.plugin.rank.RankCache;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppInfoUtils;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.HttpRequester;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class GlobalRankTask
        extends AsyncTask<Void, Void, RankResult> {
    private String errorMessage;
    final FriendRankControl control;
    final boolean fromFooter;
    private String secret = "";
    private int errorCode = 0;
    private boolean parseFailed = false;

    GlobalRankTask(FriendRankControl control, boolean fromFooter) {
        this.control = control;
        this.fromFooter = fromFooter;
    }

    @Override
    protected RankResult doInBackground(Void... params) {
        return loadGlobalRank(params);
    }

    @Override
    protected void onPostExecute(RankResult result) {
        onGlobalRankLoaded(result);
    }

    protected RankResult loadGlobalRank(Void... params) {
        String score = "";
        String rank = "";
        GlobalRankRequestListener listener = new GlobalRankRequestListener(this);
        ApiResponse response = HttpRequester.request(this.control.activity, listener);
        RankResult result = null;
        // Parsing needs non-null text; caching and the JSON rework also need a non-empty rawBody.
        if ((response != null) && (response.text != null)) {
            String appId = AppInfoUtils.getAppId(this.control.activity, this.control.intent);
            if ((response != null) && (!TextUtils.isEmpty(response.rawBody))) {
                try {
                    // The cache is built from rawBody; a failure there is ignored.
                    RankCache.save(this.control.activity, this.control.extractAllData(response.rawBody), appId);
                } catch (Exception ignored) {
                }
                try {
                    JSONObject json = response.json;
                    int errno = json.optInt("errno", -1);
                    // A missing data or self object throws here and is recorded as parseFailed;
                    // otherwise score and rank are read as strings before data is replaced by its
                    // all array.
                    if (errno == 0) {
                        JSONObject data = json.optJSONObject("data");
                        JSONArray users = data.optJSONArray("all");
                        JSONObject self = data.optJSONObject("self");
                        score = self.optString("score");
                        rank = self.optString("rank");
                        RequestUtils.convertNicknames(this.control.activity, users, 2L);
                        // The swap changes response.json in place; the parse below reads
                        // response.getText().
                        json.remove("data");
                        json.put("data", users);
                    } else {
                        this.errorCode = errno;
                        this.errorMessage = json.optString("errmsg", "");
                    }
                } catch (Exception e) {
                    AppLogger.error("TopFriendListActivity", "", e);
                    this.parseFailed = true;
                }
                AppLogger.info("TopFriendListActivity", "after nick convert: ", response.json);
            }
            // Self values ride on the result so the completion step can hand them to the control.
            result = RankParser.parse(this.control.activity.getApplicationContext(), response.getText());
            if (result != null) {
                result.selfScore = score;
                result.selfRank = rank;
            }
        }
        return result;
    }

    /**
     * Marks the global list busy before building the request. The page is 20 rows from
     * globalOffset, so start is 40 after two full pages. topnid is added only when non-empty, and
     * a fresh secret signs the URL and is reused for the fetch and the response parsing.
     */
    ApiResponse buildGlobalRequest() {
        this.control.globalLoading = true;
        String api = "https://api.example/10/rank/getall?";
        String appId = AppInfoUtils.getAppId(this.control.activity, this.control.intent);
        List<Param> list = new ArrayList();
        list.add(new Param("appid", appId));
        list.add(new Param("start", String.valueOf(this.control.globalOffset)));
        list.add(new Param("count", String.valueOf(20)));
        list.add(new Param("nonce", RequestUtils.getNonce()));

        List<Param> params = new ArrayList();
        String token = UserSession.getAccessToken();
        params.add(new Param("access_token", token));
        String sdkver = RequestUtils.getSdkVersion();
        params.add(new Param("sdkver", sdkver));
        String topnid = this.control.intent.getStringExtra("topnid");
        if (!TextUtils.isEmpty(topnid)) {
            params.add(new Param("topnid", topnid));
        }

        this.secret = RequestUtils.getDesKey();
        String content = RequestUtils.buildUrl(api, list, params, params, this.secret);

        AppLogger.info("TopFriendListActivity", "loadGlobalData start = " + this.control.globalOffset);
        AppLogger.info("TopFriendListActivity", "loadGlobalData count = " + 20);
        AppLogger.info("TopFriendListActivity", "appid = " + appId);
        AppLogger.info("TopFriendListActivity", "loadGlobalData url = " + api);
        String raw = NetClient.get(this.control.activity, content, this.secret);
        ApiResponse response = RequestUtils.parseResponse("TopFriendListActivity", this.control.activity, raw, this.secret, content);
        return response;
    }

    protected void onGlobalRankLoaded(RankResult result) {
        // 4001 sets the expired-login text on the overlay's message view and hides the global
        // strip, but unlike the friend task it does not make the overlay visible.
        if (4001 == this.errorCode) {
            TextView logon_tv = (TextView) this.control.emptyView.findViewById(10000020);
            if (logon_tv != null) {
                logon_tv.setText("您的登录已经过期，请重新登录游戏。");
            }
            if (this.control.globalLoadingView != null) {
                this.control.globalLoadingView.hideLoading();
            }
            this.control.globalRankLayout.setVisibility(View.GONE);
            this.control.globalLoading = false;
        } else if (this.errorCode != 0) {
            if (this.control.globalLoadingView != null) {
                this.control.globalLoadingView.hideLoading();
            }
            this.control.globalRankLayout.setVisibility(View.GONE);
            this.control.globalLoadingView.showError("数据错误，请稍后重试！\nError：" + this.errorCode + "  msg: " + this.errorMessage);
            this.control.globalLoading = false;
        } else if (result == null) {
            if (this.fromFooter) {
                this.control.updateGlobalFooter(true, false);
            } else if ((!RequestUtils.isNetworkAvailable(this.control.activity)) || (this.parseFailed)) {
                AppLogger.info("TopFriendListActivity", "net work inavailable return");
                if (this.control.globalLoadingView != null) {
                    this.control.globalLoadingView.hideLoading();
                }
                this.control.globalLoadingView.showOffline();
                this.control.globalRankLayout.setVisibility(View.GONE);
            } else {
                if (this.control.globalLoadingView != null) {
                    this.control.globalLoadingView.hideLoading();
                }
                this.control.globalRankLayout.setVisibility(View.GONE);

                ToastUtil.show(this.control.activity, "全球排行榜已清零，请稍候查看查看更新榜单～", 1, 80);
            }
            this.control.globalLoading = false;
        } else {
            // Counts delivered rows toward the footer's 100-row limit: five pages of 20 reach it.
            this.control.globalFetched += result.count;
            if (result.count < 20) {
                this.control.globalEnd = true;
            }
            // Self values are taken only while selfRank is empty, so the first page that carries a
            // rank fixes them for this control. A server rank of "6" is stored as "7", and a value
            // that does not parse is kept as received.
            if (this.control.selfRank.equals("")) {
                this.control.selfScore = result.selfScore;
                this.control.selfRank = result.selfRank;
                // The server reports a zero-based rank
                try {
                    int myRank = Integer.parseInt(result.selfRank);
                    this.control.selfRank = Integer.toString(myRank + 1);
                } catch (Throwable t) {
                    AppLogger.error("TopFriendListActivity", "", t);
                }
            }
            // selfRank must be set before showGlobalRank, which renders it through
            // updateGlobalSelfRank.
            this.control.showGlobalRank(result.items);
            this.control.globalRankLayout.setVisibility(View.VISIBLE);
            if ((result.items != null) && (result.items.size() > 0)) {
                this.control.onRankChanged();
            }
            if (this.fromFooter) {
                this.control.updateGlobalFooter(false, false);
            } else if (this.control.globalLoadingView != null) {
                this.control.globalLoadingView.hideLoading();
            }
            if (this.control.globalEnd) {
                this.control.updateGlobalFooter(false, false);
            }
            this.control.globalLoading = false;
        }
    }
}
