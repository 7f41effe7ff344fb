package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.parse.ConnectionState;

import com.zennolor.avc.diga.moj.R;

/**
 * Overflow-menu item that plays a history entry from the beginning.
 */
class PlayTopClickListener implements View.OnClickListener {

    final PlayHistoryOverflowMenuListener listener;

    PlayTopClickListener(final PlayHistoryOverflowMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
        // Only a pairingState of "0" allows playback; any other value shows the pairing-expired
        // message instead.
        if (listener.entry.content.pairingState.equals("0")) {

            int itemType = 0;
            ConnectionState connectionState = null;

            // Non-recorded entries pass a ConnectionState built from the media item; recorded
            // entries pass their sourceType.
            if (!listener.entry.isRecordedItem) {
                connectionState = new ConnectionState(listener.entry.content.mediaItem.toString());
            } else {
                itemType = listener.entry.sourceType;
            }

            // Both resume points are reset to "0" so playback starts at the beginning.
            listener.entry.content.resumePoint = "0";
            listener.entry.content.mediaItem.resumePoint = "0";


            // A zero item type, including a recorded entry whose sourceType is 0, is looked up
            // from the fragment.
            if (itemType == 0) {
                itemType = WatchLaterFragment.getRecordingStatus(listener.adapter.fragment, listener.entry.content.mediaItem, listener.entry.content.mediaItem.contentId);

            }

            WatchLaterFragment.getController(listener.adapter.fragment).startStatusRequest(listener.entry.content.mediaItem, connectionState, itemType);

        } else {

            WatchLaterFragment.showMessageDialogSafe(listener.adapter.fragment, null, listener.adapter.fragment.getString(R.string.error_pairing_expired_for_play));
        }
    }
}
