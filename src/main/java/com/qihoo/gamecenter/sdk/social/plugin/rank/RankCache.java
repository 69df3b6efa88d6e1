package com.qihoo.gamecenter.sdk.social.plugin.rank;

import android.content.Context;

import com.qihoo.gamecenter.sdk.social.plugin.cache.CacheStore;

/**
 * The last friend ranking of each app, as {"data": [entries]}.
 */
public class RankCache {
    public static void save(Context context, String data, String appId) {
        // The key carries the app id, so each app keeps its own ranking.
        CacheStore.put(context, "friend_rank_" + appId, data);
    }
}
