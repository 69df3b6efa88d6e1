package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

/**
 * One row of a ranking: who, the best score, the rank shown, and for the global board whether
 * the player is a friend ("0" not) or has been invited.
 */
public class RankEntry extends FriendItem {
    public String qid;
    public String nickName;
    public String score;
    public String phone;
    public String friendStatus;
    /**
     * RankParser leaves rank at 0, invited at false, and friendStatus as "" when a row has none.
     */
    public int rank;
    public boolean invited;
}
