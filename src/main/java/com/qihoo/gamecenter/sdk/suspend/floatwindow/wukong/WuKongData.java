package com.qihoo.gamecenter.sdk.suspend.floatwindow.wukong;

/**
 * What the live service says of a live: the room, the text to scroll, and how long the icon and
 * its text stay (milliseconds; 0 keeps them).
 */
public class WuKongData {
    public static class Entry {
        public String roomId;
        public String text;
        /**
         * An unset showMillis is 0, which keeps the icon and text shown.
         */
        public long showMillis;
    }
}
