/*
 * Handles the add-to-watch-later row of the play history overflow menu. It dismisses the menu
 * dialog, then adds the entry's media to watch later through the fragment.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class AddToWatchLaterClickListener implements View.OnClickListener {

    final PlayHistoryOverflowMenuListener listener;

    AddToWatchLaterClickListener(PlayHistoryOverflowMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).dismiss();
        WatchLaterFragment.addWatchLaterItem(listener.adapter.fragment, listener.entry.record.media);
    }
}
