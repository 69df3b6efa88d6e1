package com.qihoo.gamecenter.sdk.suspend.user;

import android.content.Context;

import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

/**
 * The floating icon's view of the signed-in user: its id ("" when none) and its login token.
 */
public class UserInfoProvider {
    private static final UserInfoProvider instance = new UserInfoProvider();

    /**
     * There is one shared instance, and the context is not used.
     */
    public static UserInfoProvider getInstance(Context context) {
        return instance;
    }

    public String getUserId() {
        String id = UserSession.getUserId();
        // A missing user id becomes "".
        return id == null ? "" : id;
    }

    public String getQt() {
        // Unlike getUserId, a null token is passed through unchanged.
        return UserSession.getAccessToken();
    }
}
