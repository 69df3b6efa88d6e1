package com.qihoo.gamecenter.sdk.login.plugin.util;

/**
 * The SDK's signed-in session, and whether the SDK runs offline.
 */
public class UserSession {
    private static String accessToken;
    private static volatile boolean offlineMode;

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static void setOfflineMode(boolean offline) {
        offlineMode = offline;
    }
}
