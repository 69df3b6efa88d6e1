/*
 * Turns a ranking reply into a RankResult whose items keep the order of the "data" array and whose
 * count is the number of rows read.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads a page of a ranking, {"data": [rows]}; null when the text has no such list.
 */
public class RankParser {
    public static RankResult parse(Context context, String text) {
        try {
            // Text that is not JSON, or that has no "data" array, throws here, so parse returns
            // null; an empty array gives a result with count 0.
            JSONArray rows = new JSONObject(text).getJSONArray("data");
            RankResult result = new RankResult();
            result.items = new ArrayList<RankEntry>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                RankEntry entry = new RankEntry();
                entry.qid = row.optString("qid");
                entry.nickName = row.optString("nick");
                entry.score = row.optString("score");
                // avatar and phone fall back to null when absent, while the one-argument optString
                // gives "" for a missing qid, nick, score or friend_status.
                entry.imageUrl = row.optString("avatar", null);
                entry.phone = row.optString("phone", null);
                entry.friendStatus = row.optString("friend_status");
                result.items.add(entry);
            }
            result.count = result.items.size();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
