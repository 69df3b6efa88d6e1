package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

/**
 * Changing LOADER_TAG points the avatars at a different cache folder.
 */
public class RankConstants {
    /** The avatars' cache folder. */
    public static final String LOADER_TAG = "rank_avatars";
}
