/*
 * Keeps at most one progress dialog: show first dismisses any open one with status false. dismiss
 * closes the dialog, clears the stored callback and only then runs it, so each callback fires at
 * most once, and a call with no dialog open does nothing.
 */
package com.qihoo.gamecenter.sdk.support.component;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog of the support screens; its dismissal is reported to the callback.
 */
public enum ProgressDialogHelper {
    INSTANCE;

    public interface ResultCallback {
        void onResult(boolean status);
    }

    private ProgressDialog dialog;
    private ResultCallback callback;

    public ProgressDialogHelper show(Context context, String message, boolean cancelable) {
        dismiss(false);
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return this;
    }

    /**
     * Set this after show; if a dialog is already open, show's own dismiss would fire and clear a
     * callback set before it.
     */
    public void setDismissCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void dismiss(boolean status) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            ResultCallback done = callback;
            callback = null;
            if (done != null) {
                done.onResult(status);
            }
        }
    }
}
