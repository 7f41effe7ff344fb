/*
 * Plays a watch later entry from its start when the overflow menu's play row is tapped and the
 * pairing status is exactly "0". For any other status it shows the pairing-expired message. The
 * menu dialog is cancelled first in both cases.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.dlc.DownloadTaskHandler;
import app.parse.ConnectionState;

import com.zennolor.avc.diga.moj.R;

import com.zennolor.avc.diga.main.activity.WatchLaterFragment.WatchLaterAdapter.OverflowMenuClickListener;

class WatchLaterPlayClickListener implements View.OnClickListener {

    final OverflowMenuClickListener listener;

    WatchLaterPlayClickListener(final OverflowMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
        if (listener.entry.item.pairingStatus.equals("0")) {

            ConnectionState fromConnection = null;
            listener.entry.item.media.position = "0";
            listener.entry.item.position = "0";

            fromConnection = new ConnectionState(listener.entry.item.media.toString());

            // status is 0 unless pairing is enabled. In that case it becomes the record id found
            // for the item's type and media with third argument 2. That value goes to playRecord
            // as the item type.
            int status = 0;
            if (listener.entry.pairingEnabled) {

                WatchLaterFragment.getApp(listener.adapter.fragment).findDevice(listener.entry.item.deviceId).getValueById(WatchLaterFragment.getTotalCount(listener.adapter.fragment));
                DownloadTaskHandler downloadHandler = WatchLaterFragment.getDownloadTaskHandler(listener.adapter.fragment);
                status = downloadHandler.findRecordIdByKey(listener.entry.item.type, listener.entry.item.media, 2);
            }

            // Outside network mode, playRecord receives a null connection even though one was
            // built above.
            if(!WatchLaterFragment.isNetworkMode(listener.adapter.fragment)){
                fromConnection = null;
            }
            WatchLaterFragment.getController(listener.adapter.fragment).playRecord(listener.entry.item.media, fromConnection, status);
        } else {

            WatchLaterFragment.showMessageDialogSafe(listener.adapter.fragment, null, listener.adapter.fragment.getString(R.string.error_pairing_expired_for_play));
        }
    }
}
