/*
 * Applies the server's answer to a play history delete request. It hides the loading layout, then
 * removes the entry only when the result is 1. On any other result it shows the server's error
 * text, or a default failure message when none was given. In both cases it refreshes the list and,
 * if no rows are left, replaces the list with the empty text.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.moj.R;

import app.remote.DigaApiClient;

import com.zennolor.avc.diga.main.activity.DeleteClickListener.DeleteConfirmListener;

class DeleteHistoryCallback implements DigaApiClient.DeleteCallback {

    final DeleteConfirmListener confirmListener;

    DeleteHistoryCallback(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResult(int result, String responseBody, String errorMessage) {

        WatchLaterFragment.getLoadingLayout(confirmListener.clickListener.listener.adapter.fragment).setVisibility(View.INVISIBLE);


        // A result of 1 is the only value treated as success. Every other value leaves the entry
        // in the adapter.
        if (result == 1) {

            WatchLaterFragment.getPlayHistoryAdapter(confirmListener.clickListener.listener.adapter.fragment).remove(confirmListener.clickListener.listener.entry);
        } else {

            String message = null;

            if (errorMessage != null) {
                message = errorMessage;
            } else {
                message = confirmListener.clickListener.listener.adapter.fragment.getString(R.string.delete_playhistory_list_failed);
            }

            WatchLaterFragment.showMessageDialogSafe(confirmListener.clickListener.listener.adapter.fragment, null, message);
        }

        WatchLaterFragment.getPlayHistoryAdapter(confirmListener.clickListener.listener.adapter.fragment).notifyDataSetChanged();
        WatchLaterFragment.getListView(confirmListener.clickListener.listener.adapter.fragment).invalidate();

        // This check runs after every result, so a list that is already empty is also switched to
        // the empty text.
        if (WatchLaterFragment.getPlayHistoryAdapter(confirmListener.clickListener.listener.adapter.fragment).getCount() == 0) {

            WatchLaterFragment.getEmptyText(confirmListener.clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
            WatchLaterFragment.getListView(confirmListener.clickListener.listener.adapter.fragment).setVisibility(View.GONE);
        }
    }
}
