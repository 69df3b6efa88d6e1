package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import java.util.List;

/**
 * A page of a ranking: its rows, how many, and the friend board's reset countdown or the global
 * board's own score and rank.
 */
public class RankResult {
    public List<RankEntry> items;
    public int count;
    /**
     * These default to "", not null, when a page does not set them.
     */
    public String countdown = "";
    public String selfScore = "";
    public String selfRank = "";
}
