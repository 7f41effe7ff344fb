/*
 * Handles the cancel row of a watch later overflow menu. It only cancels the dialog the fragment
 * currently holds, so no entry is changed and no request is sent.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.main.activity.WatchLaterFragment.WatchLaterAdapter.OverflowMenuClickListener;

class WatchLaterCancelClickListener implements View.OnClickListener {

    final OverflowMenuClickListener listener;

    WatchLaterCancelClickListener(final OverflowMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
    }
}
