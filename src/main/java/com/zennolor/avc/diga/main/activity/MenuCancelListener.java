/*
 * When the overflow dialog is cancelled, for example by the back key, this only clears the
 * fragment's dialog reference, because the cancelled dialog is already being dismissed.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;

import com.zennolor.avc.diga.main.activity.RecListFragment.OverflowMenuClickListener;

class MenuCancelListener implements DialogInterface.OnCancelListener {

    final OverflowMenuClickListener overflow;

    MenuCancelListener(OverflowMenuClickListener overflowMenuClickListener) {
        this.overflow = overflowMenuClickListener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        RecListFragment.setLoadingDialog(this.overflow.menu.fragment, null);
    }
}
