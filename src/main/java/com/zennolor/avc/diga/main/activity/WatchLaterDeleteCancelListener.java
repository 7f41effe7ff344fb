/*
 * Handles the "no" button of the watch later delete confirmation. It cancels the dialog, so the
 * entry stays and no request is sent.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;

class WatchLaterDeleteCancelListener implements DialogInterface.OnClickListener {

    final WatchLaterDeleteClickListener clickListener;

    WatchLaterDeleteCancelListener(final WatchLaterDeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.cancel();
    }
}
