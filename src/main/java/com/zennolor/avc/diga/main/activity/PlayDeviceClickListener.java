/*
 * Handles the play-on-device choice of a row's overflow menu. It closes and forgets the dialog,
 * then asks the fragment's action handler to play the row's media item on a renderer, passing the
 * item's string form as connection details.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.main.activity.RecListFragment.OverflowMenuClickListener;

class PlayDeviceClickListener implements View.OnClickListener {

    final OverflowMenuClickListener overflow;

    PlayDeviceClickListener(OverflowMenuClickListener overflowMenuClickListener) {
        this.overflow = overflowMenuClickListener;
    }

    @Override
    public void onClick(View view) {
        RecListFragment.getLoadingDialog(this.overflow.menu.fragment).dismiss();
        RecListFragment.setLoadingDialog(this.overflow.menu.fragment, null);
        ConnectionState connectionDetails = new ConnectionState(this.overflow.holder.entry.metadata.toString());
        MediaItem item = this.overflow.holder.entry.metadata;
        // Integer.valueOf parses the item's status string and throws NumberFormatException if it
        // is not a decimal integer.
        RecListFragment.getActionHandler(this.overflow.menu.fragment).playOnRenderer(0, Integer.valueOf(item.status), 1, connectionDetails, item);
    }
}
