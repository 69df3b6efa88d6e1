package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist;

import android.content.Context;
import android.text.TextUtils;

/**
 * A TextView that skips setting the text it already shows.
 */
public class TextView extends android.widget.TextView {
    public TextView(Context context) {
        super(context);
    }

    public void setTextOptimized(CharSequence text) {
        // TextUtils.equals compares characters, not type. Equal text with different spans is
        // skipped, and null matches null.
        if (!TextUtils.equals(getText(), text)) {
            setText(text);
        }
    }
}
