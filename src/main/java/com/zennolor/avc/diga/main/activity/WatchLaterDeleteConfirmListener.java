/*
 * Handles the "yes" button of the watch later delete alert. It shows the loading layout, sends the
 * delete request with the entry's id and cancels the alert. WatchLaterDeleteCallback handles the
 * reply.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;
import android.view.View;

class WatchLaterDeleteConfirmListener implements DialogInterface.OnClickListener {

    final WatchLaterDeleteClickListener clickListener;

    WatchLaterDeleteConfirmListener(final WatchLaterDeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        // The callback hides the loading layout again, whatever the result.
        WatchLaterFragment.getLoadingLayout(clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
        WatchLaterFragment.getRequestApi(clickListener.listener.adapter.fragment).startSimpleRequest(clickListener.listener.entry.id, new WatchLaterDeleteCallback(this));

        dialog.cancel();
    }
}
