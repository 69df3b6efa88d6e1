package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import java.util.HashMap;
import java.util.Map;

public class RankListenerHolder {

    /** The user panels' texts by qid, shared by a board's two lists. */
    public static class RankListener {
        /**
         * Entries stay until clear(). The map is not synchronized.
         */
        private final Map<String, String> panels = new HashMap<String, String>();

        public String get(String qid) {
            return panels.get(qid);
        }

        public void put(String qid, String text) {
            panels.put(qid, text);
        }

        public void clear() {
            panels.clear();
        }
    }
}
