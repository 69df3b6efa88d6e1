/*
 * Maps each MessageKey to a fixed user-facing text; loading_tip shares the default branch, so any
 * other key also gets the loading text.
 */
package com.qihoo.gamecenter.sdk.social.plugin;

/**
 * The SDK's messages by key.
 */
public class ErrorMessages {
    public enum MessageKey { network_not_connected, loading_tip }

    public static String getMessage(MessageKey key) {
        switch (key) {
            case network_not_connected:
                return "网络不可用，请检查网络设置";
            case loading_tip:
            default:
                return "加载中，请稍候…";
        }
    }
}
