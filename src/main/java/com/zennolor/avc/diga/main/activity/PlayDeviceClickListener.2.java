package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.parse.ConnectionState;
import app.parse.MediaItem;

/**
 * Overflow-menu item that plays the entry on the playback device from its stored resume point.
 */
class PlayDeviceClickListener implements View.OnClickListener {

    final PlayHistoryOverflowMenuListener listener;

    PlayDeviceClickListener(PlayHistoryOverflowMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
        ConnectionState connectionState = new ConnectionState(listener.entry.content.mediaItem.toString());
        MediaItem item = listener.entry.content.mediaItem;

        // resumePoint must hold a decimal integer such as "0", or Integer.valueOf throws
        // NumberFormatException.
        WatchLaterFragment.getController(listener.adapter.fragment).serverCallback(0, Integer.valueOf(item.resumePoint), 1, connectionState, item);
    }
}
