package com.qihoo.gamecenter.sdk.common.account;

/**
 * The signed-in account's cached entries, as the login screen leaves them.
 */
public class AccountCache {
    private static String[] accountInfo;

    public static String[] getAccountInfo() {
        return accountInfo;
    }

    public static void setAccountInfo(String... info) {
        // Keeps the varargs array itself, so a caller passing an array shares it.
        accountInfo = info;
    }
}
