/*
 * Reacts to the user's answer in a message dialog about a media item. Confirming clears the
 * dialog, shows the loading dialog and cancels every download; DismissRunnable then selects the
 * renderer and completes the play callback. Cancelling clears the dialog and passes the cancel on
 * to the callback.
 */
package com.zennolor.avc.diga.main.activity;

import app.ui.MessageDialog;
import app.parse.MediaItem;

class ConnectCallback implements MessageDialog.MessageDialogListener {
    final MOJBrowserActivity activity;
    final MediaItem item;
    final MOJBrowserActivity.PlayCallback callback;

    ConnectCallback(MOJBrowserActivity activity, MediaItem item, MOJBrowserActivity.PlayCallback callback) {
        this.activity = activity;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        MOJBrowserActivity.setMessageDialog(activity, null);
        MOJBrowserActivity.getLoadingDialog(activity).show();
        // The page controller stays visible until DismissRunnable hides it once the downloads are
        // cancelled.
        MOJBrowserActivity.getDownloadTaskHandler(activity).cancelAllThen(false, new DismissRunnable(this));
    }

    @Override
    public void onCancel() {
        MOJBrowserActivity.setMessageDialog(activity, null);
        callback.onCancel();
    }
}
