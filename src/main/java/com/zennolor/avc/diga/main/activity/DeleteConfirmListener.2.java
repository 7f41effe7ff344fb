package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;
import android.view.View;

/**
 * Positive button of the history delete confirmation.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        // Recorded entries are deleted locally by resetting their record time to 0L and removing
        // them from the adapter at once. Other entries need a server request.
        if (clickListener.listener.entry.isRecordedItem) {

            WatchLaterFragment.getRecordManager(clickListener.listener.adapter.fragment).updateRecordTime(clickListener.listener.entry.sourceType, 0L);
            WatchLaterFragment.getPlayHistoryAdapter(clickListener.listener.adapter.fragment).remove(clickListener.listener.entry);
            WatchLaterFragment.getPlayHistoryAdapter(clickListener.listener.adapter.fragment).notifyDataSetChanged();
            WatchLaterFragment.getListView(clickListener.listener.adapter.fragment).invalidate();

            if (WatchLaterFragment.getPlayHistoryAdapter(clickListener.listener.adapter.fragment).getCount() == 0) {

                WatchLaterFragment.getEmptyText(clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
                WatchLaterFragment.getListView(clickListener.listener.adapter.fragment).setVisibility(View.GONE);
            }
        } else {
            // The spinner stays visible until DeleteHistoryCallback hides it.
            WatchLaterFragment.getLoadingLayout(clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
            WatchLaterFragment.getRequestApi(clickListener.listener.adapter.fragment).startLoginRequest(clickListener.listener.entry.recordId, new DeleteHistoryCallback(this));

            // AlertDialog buttons also dismiss the dialog after this listener returns.
            dialog.cancel();
        }
    }
}
