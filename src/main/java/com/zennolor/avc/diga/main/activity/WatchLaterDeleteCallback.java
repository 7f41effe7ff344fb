/*
 * Applies the server's answer to a watch later delete request. It hides the loading layout first.
 * On result 1 it removes the entry from the fragment's watch later items and cancels the matching
 * download. On any other result it shows the server's error text, or a default failure message
 * when none was given. Either way the list is refreshed, and it is replaced by the empty text once
 * no rows remain.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.dlc.DownloadTaskHandler;
import app.remote.DigaApiClient;

import com.zennolor.avc.diga.moj.R;

class WatchLaterDeleteCallback implements DigaApiClient.WatchLaterRemoveCallback {

    final WatchLaterDeleteConfirmListener confirmListener;

    WatchLaterDeleteCallback(WatchLaterDeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResult(int result, String responseBody, String errorMessage) {

        WatchLaterFragment.getLoadingLayout(confirmListener.clickListener.listener.adapter.fragment).setVisibility(View.INVISIBLE);
        if (result == 1) {


            // status stays 0 unless pairing is enabled for the entry. In that case it becomes the
            // record id the download handler finds for the item's type and media, with third
            // argument 1; WatchLaterPlayClickListener passes 2 there.
            int status = 0;
            if (confirmListener.clickListener.listener.entry.pairingEnabled) {

                WatchLaterFragment.getApp(confirmListener.clickListener.listener.adapter.fragment).findDevice(confirmListener.clickListener.listener.entry.item.deviceId).getValueById(WatchLaterFragment.getTotalCount(confirmListener.clickListener.listener.adapter.fragment));
                DownloadTaskHandler downloadHandler = WatchLaterFragment.getDownloadTaskHandler(confirmListener.clickListener.listener.adapter.fragment);
                status = downloadHandler.findRecordIdByKey(confirmListener.clickListener.listener.entry.item.type, confirmListener.clickListener.listener.entry.item.media, 1);
            }

            WatchLaterFragment.getWatchLaterItems(confirmListener.clickListener.listener.adapter.fragment).remove(confirmListener.clickListener.listener.entry);
            // cancelDownload runs for every successful delete, with id 0 when pairing is disabled.
            WatchLaterFragment.getDownloadTaskHandler(confirmListener.clickListener.listener.adapter.fragment).cancelDownload(status, true);
        } else {

            if (errorMessage != null) {
                WatchLaterFragment.showMessageDialogSafe(confirmListener.clickListener.listener.adapter.fragment, null, errorMessage);
            } else {


                WatchLaterFragment.showMessageDialogSafe(confirmListener.clickListener.listener.adapter.fragment, null, confirmListener.clickListener.listener.adapter.fragment.getString(R.string.delete_watch_later_list_failed));
            }
        }

        // The adapter is refreshed after both outcomes, so a failed delete still redraws the list.
        WatchLaterFragment.getWatchLaterAdapter(confirmListener.clickListener.listener.adapter.fragment).notifyDataSetChanged();
        WatchLaterFragment.getListView(confirmListener.clickListener.listener.adapter.fragment).invalidate();

        if (WatchLaterFragment.getWatchLaterAdapter(confirmListener.clickListener.listener.adapter.fragment).getCount() == 0) {

            WatchLaterFragment.getEmptyText(confirmListener.clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
            WatchLaterFragment.getListView(confirmListener.clickListener.listener.adapter.fragment).setVisibility(View.GONE);
        }
    }
}
