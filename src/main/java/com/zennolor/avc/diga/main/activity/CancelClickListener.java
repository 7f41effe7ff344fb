/*
 * Handles the cancel choice of a row's overflow menu by dismissing the fragment's current dialog
 * and clearing the stored reference to it, so the fragment holds no dialog afterwards.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.main.activity.RecListFragment.OverflowMenuClickListener;

class CancelClickListener implements View.OnClickListener {

    final OverflowMenuClickListener overflow;

    CancelClickListener(OverflowMenuClickListener overflowMenuClickListener) {
        this.overflow = overflowMenuClickListener;
    }

    @Override
    public void onClick(View view) {
        RecListFragment.getLoadingDialog(this.overflow.menu.fragment).dismiss();
        RecListFragment.setLoadingDialog(this.overflow.menu.fragment, null);
    }
}
