/*
 * Loads one page of up to 20 friend-ranking rows in the background and applies it to
 * FriendRankControl when done. The background step marks the friend list busy, requests through
 * HttpRequester with a listener that holds this task, caches the all array, converts nicknames and
 * reshapes the JSON for RankParser. errorCode, errorMessage and parseFailed are filled there and
 * read by onFriendRankLoaded. That method picks one display branch and always clears
 * friendLoading. The control's friendOffset decides which rows are requested.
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

class FriendRankTask
        extends AsyncTask<Void, Void, RankResult>
{
    private String errorMessage;
    final FriendRankControl control;
    final boolean fromFooter;
    private String secret = "";
    /**
     * 0 means success; a non-zero errno from the server picks an error branch on completion, and
     * 4001 is shown as an expired login.
     */
    private int errorCode = 0;
    /**
     * Set when reworking the response JSON throws; a null result is then shown as offline rather
     * than as a reset board.
     */
    private boolean parseFailed = false;

    FriendRankTask(FriendRankControl control, boolean fromFooter)
    {
        this.control = control;
        this.fromFooter = fromFooter;
    }

    @Override
    protected RankResult doInBackground(Void... params)
    {
        return loadFriendRank(params);
    }

    @Override
    protected void onPostExecute(RankResult result)
    {
        onFriendRankLoaded(result);
    }

    protected RankResult loadFriendRank(Void... params)
    {
        // Written from the background thread; fetchFriendRank checks it before starting another
        // task.
        this.control.friendLoading = true;
        FriendRankRequestListener listener = new FriendRankRequestListener(this);
        ApiResponse response = HttpRequester.request(this.control.activity, listener);
        RankResult result = null;
        // A null response or empty body skips all processing and returns null.
        if (response != null && !TextUtils.isEmpty(response.text))
        {
            String countdown = "";
            if ((response != null) && (response.json != null))
            {
                AppLogger.info("TopFriendListActivity", "loadData res: " + response.text);
                try
                {
                    String appId = AppInfoUtils.getAppId(this.control.activity, this.control.intent);
                    // A caching failure is ignored so display goes on; what is saved is the
                    // data.all array produced by extractAllData.
                    RankCache.save(this.control.activity, this.control.extractAllData(response.text), appId);
                }
                catch (Exception ignored) {}
                try
                {
                    JSONObject json = response.json;
                    int errno = json.optInt("errno", -1);
                    // On success countdown is read first, because data is then replaced by its
                    // converted all array and response.text becomes {"errno":0,...,"data":[...]},
                    // the shape RankParser is given.
                    if (errno == 0)
                    {
                        JSONObject data = json.optJSONObject("data");
                        countdown = data.optString("countdown");
                        JSONArray users = data.optJSONArray("all");
                        RequestUtils.convertNicknames(this.control.activity, users, 2L);
                        json.remove("data");
                        json.put("data", users);
                        response.text = json.toString();
                    }
                    else
                    {
                        this.errorCode = errno;
                        this.errorMessage = json.optString("errmsg", "");
                    }
                }
                catch (Exception e)
                {
                    AppLogger.error("TopFriendListActivity", "", e);
                    this.parseFailed = true;
                }
                AppLogger.info("TopFriendListActivity", "after nick convert: " + response.text);
            }
            // Parsing runs even after an error errno; onFriendRankLoaded checks errorCode before
            // it looks at the result.
            result = RankParser.parse(this.control.activity.getApplicationContext(), response.text);
            if (result != null) {
                result.countdown = countdown;
            }
        }
        return result;
    }

    /**
     * Without the fetch_platform_friends extra (default false) the app endpoint is used; with it
     * set, the other rank endpoint. The page is 20 rows from friendOffset, so after one full page
     * start is 20. topnid is sent only when the intent carries a non-empty one.
     */
    ApiResponse buildFriendRequest()
    {
        String api = "https://api.example/10/rank/get?";
        if (!this.control.intent.getBooleanExtra("fetch_platform_friends", false)) {
            api = "https://api.example/10/rank/getapp?";
        }
        String appId = AppInfoUtils.getAppId(this.control.activity, this.control.intent);
        List<Param> list = new ArrayList();
        list.add(new Param("appid", appId));
        list.add(new Param("start", String.valueOf(this.control.friendOffset)));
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
        // A fresh secret is made per request and passed both to sign the URL and to NetClient and
        // parseResponse for that same call.
        this.secret = RequestUtils.getDesKey();
        String content = RequestUtils.buildUrl(api, list, params, params, this.secret);

        AppLogger.info("TopFriendListActivity", "loadData start = ", this.control.friendOffset);
        AppLogger.info("TopFriendListActivity", "loadData count = ", 20);
        AppLogger.info("TopFriendListActivity", "appid = ", appId);
        AppLogger.info("TopFriendListActivity", "topnid = ", topnid);
        AppLogger.info("TopFriendListActivity", "loadData url = " + api);

        String raw = NetClient.get(control.activity, content, secret);
        ApiResponse response = RequestUtils.parseResponse("TopFriendListActivity", control.activity, raw, secret, content);

        return response;
    }

    protected void onFriendRankLoaded(RankResult result)
    {
        // 4001 puts the expired-login text on the overlay, shows it and hides the friend strip;
        // the list contents are left as they were.
        if (4001 == this.errorCode)
        {
            TextView logon_tv = (TextView)this.control.emptyView.findViewById(10000020);
            if (logon_tv != null) {
                logon_tv.setText("您的登录已经过期，请重新登录游戏。");
            }
            if (this.control.friendLoadingView != null) {
                this.control.friendLoadingView.hideLoading();
            }
            this.control.emptyView.setVisibility(View.VISIBLE);
            this.control.friendRankLayout.setVisibility(View.GONE);
            this.control.friendLoading = false;
        }
        else if (this.errorCode != 0)
        {
            if (this.control.friendLoadingView != null) {
                this.control.friendLoadingView.hideLoading();
            }
            this.control.friendRankLayout.setVisibility(View.GONE);
            this.control.friendLoadingView.showError("数据错误，请稍后重试！\nError：" + this.errorCode + "  msg: " + this.errorMessage);

            this.control.friendLoading = false;
        }
        else if (result == null)
        {
            if (this.fromFooter)
            {
                this.control.updateFriendFooter(true, false);
            }
            else if ((!RequestUtils.isNetworkAvailable(this.control.activity)) || (this.parseFailed))
            {
                AppLogger.info("TopFriendListActivity", "net work inavailable return");
                if (this.control.friendLoadingView != null) {
                    this.control.friendLoadingView.hideLoading();
                }
                this.control.friendLoadingView.showOffline();
                this.control.friendRankLayout.setVisibility(View.GONE);
            }
            else
            {
                if (this.control.friendLoadingView != null) {
                    this.control.friendLoadingView.hideLoading();
                }
                this.control.friendRankLayout.setVisibility(View.GONE);

                this.control.friendLoadingView.showOffline();
                ToastUtil.show(this.control.activity, "好友排行榜已清零，请稍候查看查看更新榜单～", 1, 80);
            }
            this.control.friendLoading = false;
        }
        else
        {
            // A page shorter than 20 marks the end: 13 rows sets friendEnd, and the
            // updateFriendFooter call below then posts footer removal.
            if (result.count < 20) {
                this.control.friendEnd = true;
            }
            // countdown must be stored before showFriendRank, which reads it to fill the header
            // notice.
            this.control.countdown = result.countdown;
            this.control.showFriendRank(result.items);
            this.control.friendRankLayout.setVisibility(View.VISIBLE);
            if ((result.items != null) && (result.items.size() > 0)) {
                this.control.onRankChanged();
            }
            // A footer load hides the footer again; a first-page load hides the spinner instead.
            if (this.fromFooter) {
                this.control.updateFriendFooter(false, false);
            } else if (this.control.friendLoadingView != null) {
                this.control.friendLoadingView.hideLoading();
            }
            if (this.control.friendEnd) {
                this.control.updateFriendFooter(false, false);
            }
            this.control.friendLoading = false;
        }
    }
}
