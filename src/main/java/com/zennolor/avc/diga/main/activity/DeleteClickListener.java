/*
 * Asks the user to confirm deleting a play history entry, then carries out the deletion. A tap on
 * the delete row cancels the overflow menu and shows a yes/no alert. That alert is stored as the
 * fragment's current dialog, and its text is sized to the tab text size. On yes, a downloaded
 * entry is removed locally at once. Any other entry is removed through a server request, whose
 * result arrives in DeleteHistoryCallback; the loading layout is shown while the request runs.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

class DeleteClickListener implements View.OnClickListener {

    final PlayHistoryOverflowMenuListener listener;

    DeleteClickListener(PlayHistoryOverflowMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        // Until setDialog below runs, the fragment's current dialog is the overflow menu. After it
        // runs, getDialog returns the confirmation alert.
        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();

        AlertDialog.Builder alert = new AlertDialog.Builder(listener.adapter.fragment.getActivity());
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        String message = listener.adapter.fragment.getString(R.string.delete_play_history_list_q);
        alert.setMessage(message);

        alert.setPositiveButton(R.string.yes, new DeleteConfirmListener(this));

        alert.setNegativeButton(R.string.no, new DeleteCancelListener(this));
        // The message view and the buttons are looked up only after show(), once the dialog has
        // built its views.
        WatchLaterFragment.setDialog(listener.adapter.fragment, alert.show());

        TextView textView = (TextView) WatchLaterFragment.getDialog(listener.adapter.fragment).findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WatchLaterFragment.getTabTextSize(listener.adapter.fragment));
        WatchLaterFragment.getDialog(listener.adapter.fragment).getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, WatchLaterFragment.getTabTextSize(listener.adapter.fragment));
        WatchLaterFragment.getDialog(listener.adapter.fragment).getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, WatchLaterFragment.getTabTextSize(listener.adapter.fragment));
    }

    /**
     * Handles the "yes" button. It reaches the entry and the fragment through the outer
     * DeleteClickListener and its overflow menu listener.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        final DeleteClickListener clickListener;

        DeleteConfirmListener(DeleteClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {


            // A downloaded entry is cleared locally with no server call. Its record time is reset
            // to 0 through the download task handler, and the row is dropped at once.
            if (clickListener.listener.entry.downloaded) {

                WatchLaterFragment.getDownloadTaskHandler(clickListener.listener.adapter.fragment).updateRecordTime(clickListener.listener.entry.contentId, 0L);
                WatchLaterFragment.getPlayHistoryAdapter(clickListener.listener.adapter.fragment).remove(clickListener.listener.entry);
                WatchLaterFragment.getPlayHistoryAdapter(clickListener.listener.adapter.fragment).notifyDataSetChanged();
                WatchLaterFragment.getListView(clickListener.listener.adapter.fragment).invalidate();

                if (WatchLaterFragment.getPlayHistoryAdapter(clickListener.listener.adapter.fragment).getCount() == 0) {

                    WatchLaterFragment.getEmptyText(clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
                    WatchLaterFragment.getListView(clickListener.listener.adapter.fragment).setVisibility(View.GONE);
                }
            } else {
                // For any other entry, the row stays until DeleteHistoryCallback reports the
                // server's result, and the loading layout stays visible until then.
                WatchLaterFragment.getLoadingLayout(clickListener.listener.adapter.fragment).setVisibility(View.VISIBLE);
                WatchLaterFragment.getRequestApi(clickListener.listener.adapter.fragment).startLoginRequest(clickListener.listener.entry.historyId, new DeleteHistoryCallback(this));

                dialog.cancel();
            }
        }
    }
}
