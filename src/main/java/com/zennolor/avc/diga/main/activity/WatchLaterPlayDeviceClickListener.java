/*
 * Sends a watch later entry to a playback device. It cancels the menu dialog, builds a connection
 * from the media's text and calls dispatchCommand with the media's position parsed as an integer.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.main.activity.WatchLaterFragment.WatchLaterAdapter.OverflowMenuClickListener;

class WatchLaterPlayDeviceClickListener implements View.OnClickListener {

    final OverflowMenuClickListener listener;

    WatchLaterPlayDeviceClickListener(final OverflowMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
        ConnectionState connectionState = new ConnectionState(listener.entry.item.media.toString());
        MediaItem item = listener.entry.item.media;
        // A non-numeric position makes Integer.valueOf throw before any command is sent.
        WatchLaterFragment.getController(listener.adapter.fragment).dispatchCommand(0, Integer.valueOf(item.position), 1, connectionState, item);
    }
}
