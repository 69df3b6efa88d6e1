package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

/**
 * A person in a friend list; imageUrl is the avatar.
 */
public class FriendItem {
    /**
     * Can be null, because RankParser leaves it null when a row has no avatar.
     */
    public String imageUrl;
}
