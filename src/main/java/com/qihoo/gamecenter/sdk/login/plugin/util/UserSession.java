package com.qihoo.gamecenter.sdk.login.plugin.util;

/**
 * The SDK's signed-in session, and whether the SDK runs offline.
 */
public class UserSession {
    private static String account;
    private static String userId;
    private static String accessToken;
    private static String gameToken;
    private static String guid;
    /**
     * Only this field is volatile, so a write to it is seen by every thread. The session strings
     * have no such guarantee across threads.
     */
    private static volatile boolean offlineMode;

    /** The sign-in's account, user id and access token. */
    public static void signIn(String account, String userId, String accessToken) {
        UserSession.account = account;
        UserSession.userId = userId;
        UserSession.accessToken = accessToken;
    }

    /** The game's login of the signed-in user: its token and guid. */
    public static void setGameLogin(String gameToken, String guid) {
        UserSession.gameToken = gameToken;
        UserSession.guid = guid;
    }

    public static String getGameToken() {
        return gameToken;
    }

    public static String getGuid() {
        return guid;
    }

    public static String getAccount() {
        return account;
    }

    public static String getUserId() {
        return userId;
    }

    /** The signed-in player's id on the platform (qid). */
    public static String getQid(android.content.Context context) {
        // Returns the same value as getUserId(). The context is not used.
        return userId;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /** Replies are cached for offline use. */
    public static boolean isCacheEnabled() {
        // Always true. Nothing in this class turns caching off.
        return true;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static void setOfflineMode(boolean offline) {
        offlineMode = offline;
    }
}
