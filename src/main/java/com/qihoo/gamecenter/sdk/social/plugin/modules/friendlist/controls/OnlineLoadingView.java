/*
 * Stacks a ListView, a centred ProgressBar and a full-size message text in one FrameLayout, and
 * switches their visibility to show the list, the spinner or a message. When a RetryListener is
 * set, a tap on the message shows the spinner and then calls onRetry. The id base picks the ids,
 * so the friend tab (10000000) and the global tab (20000000) share this code.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The friend tab's list with its states: loading, offline or an error (each with a tap to retry).
 * Ids: the view 10000021, its list 10000016.
 */
public class OnlineLoadingView extends FrameLayout {
    public interface RetryListener {
        void onRetry();
    }

    private final ListView list;
    private final ProgressBar progress;
    private final TextView message;
    private RetryListener retryListener;

    public OnlineLoadingView(Context context) {
        this(context, 10000000);
    }

    /**
     * Children added later draw above earlier ones, so the message, added last, covers the list
     * and the spinner whenever it is visible.
     */
    protected OnlineLoadingView(Context context, int idBase) {
        super(context);
        setId(idBase + 21);
        list = new ListView(context);
        list.setId(idBase + 16);
        addView(list);
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.parseColor("#666666"));
        message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing and the message stays. With one, the
                // spinner shows before onRetry, so a synchronous reply that calls hideLoading or
                // showError is not overwritten afterwards.
                if (retryListener != null) {
                    showLoading();
                    retryListener.onRetry();
                }
            }
        });
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Hides the spinner and the message and leaves the list's visibility as it is.
     */
    public void init() {
        progress.setVisibility(GONE);
        message.setVisibility(GONE);
    }

    /**
     * Takes a RetryListener rather than a View.OnClickListener, so this overloads View's
     * setOnClickListener instead of overriding it.
     */
    public void setOnClickListener(RetryListener listener) {
        retryListener = listener;
    }

    /**
     * Leaves the list's visibility unchanged, so after a message the list stays hidden until
     * hideLoading runs.
     */
    public void showLoading() {
        message.setVisibility(GONE);
        progress.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        progress.setVisibility(GONE);
        list.setVisibility(VISIBLE);
    }

    public void showOffline() {
        showMessage("网络不给力，点击重试");
    }

    public void showError(String text) {
        // Adds the retry prompt on a new line below the given text.
        showMessage(text + "\n点击重试");
    }

    private void showMessage(String text) {
        progress.setVisibility(GONE);
        list.setVisibility(GONE);
        message.setText(text);
        message.setVisibility(VISIBLE);
    }
}
