package com.zennolor.avc.diga.main.activity;

import android.view.View;

/**
 * Cancel item of the history overflow menu; it closes the stored menu dialog.
 */
class OverflowCancelClickListener implements View.OnClickListener {

    final PlayHistoryOverflowMenuListener listener;

    OverflowCancelClickListener(PlayHistoryOverflowMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
    }
}
