/*
 * Handles a tap on the add-to-watch-later choice of a row's overflow menu. It closes the
 * fragment's current dialog, clears the fragment's reference to it, then adds the row's media item
 * to watch later.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.main.activity.RecListFragment.OverflowMenuClickListener;

class AddWalClickListener implements View.OnClickListener {

    final OverflowMenuClickListener overflow;

    AddWalClickListener(OverflowMenuClickListener overflowMenuClickListener) {
        this.overflow = overflowMenuClickListener;
    }

    @Override
    public void onClick(View view) {
        RecListFragment.getLoadingDialog(this.overflow.menu.fragment).dismiss();
        RecListFragment.setLoadingDialog(this.overflow.menu.fragment, null);
        RecListFragment.addToWatchLater(this.overflow.menu.fragment, this.overflow.holder.entry.metadata);
    }
}
