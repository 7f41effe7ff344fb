/*
 * Handles the play choice of a row's overflow menu. After closing the dialog it picks a transfer
 * id, resets the row's priority and status, remembers the row as the selected program, and asks
 * the action handler to play it. When the entry's enabled flag is set, it shows the
 * pairing-expired message and stops instead.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.moj.R;

import app.parse.ConnectionState;

import java.lang.ref.WeakReference;

import com.zennolor.avc.diga.main.activity.RecListFragment.OverflowMenuClickListener;

class PlayTopClickListener implements View.OnClickListener {

    final OverflowMenuClickListener overflow;

    PlayTopClickListener(OverflowMenuClickListener overflowMenuClickListener) {
        this.overflow = overflowMenuClickListener;
    }

    @Override
    public void onClick(View view) {
        int transferredId;
        ConnectionState connectionState = null;
        RecListFragment.getLoadingDialog(this.overflow.menu.fragment).dismiss();
        RecListFragment.setLoadingDialog(this.overflow.menu.fragment, null);
        if (this.overflow.holder.entry.enabled) {
            RecListFragment.showMessage(this.overflow.menu.fragment, null, this.overflow.menu.fragment.getString(R.string.error_pairing_expired_for_play));
            return;
        }
        // A locked holder reuses the transfer id stored by DevicePlayTask and passes a null
        // connection state. Otherwise a connection state is built from the item and the id starts
        // at 0.
        if (this.overflow.holder.locked) {
            transferredId = this.overflow.holder.transferId;
        } else {
            connectionState = new ConnectionState(this.overflow.holder.entry.metadata.toString());
            transferredId = 0;
        }
        this.overflow.holder.entry.priority = 0;
        this.overflow.holder.entry.metadata.status = "0";
        // An id of 0 from either path triggers a lookup of an existing download for the item and
        // its genre.
        if (transferredId == 0) {
            transferredId = RecListFragment.findExistingDownload(this.overflow.menu.fragment, this.overflow.holder.entry.metadata, this.overflow.holder.entry.metadata.genre);
        }

        // The old weak reference is cleared before it is replaced.
        RecListFragment.getSelectedProgramRef(this.overflow.menu.fragment).clear();
        RecListFragment.setSelectedProgramRef(this.overflow.menu.fragment, new WeakReference<>(this.overflow.holder));
        RecListFragment.getActionHandler(this.overflow.menu.fragment).playRecord(this.overflow.holder.entry.metadata, connectionState, transferredId);
    }
}
