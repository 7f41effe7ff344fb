/*
 * Asks the user to confirm deleting a watch later entry. A tap on the delete row cancels the
 * overflow menu and shows a yes/no alert with a warning icon. It stores that alert as the
 * fragment's current dialog and sizes its message and both buttons to the tab text size. Yes leads
 * to WatchLaterDeleteConfirmListener and no leads to WatchLaterDeleteCancelListener.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

import com.zennolor.avc.diga.main.activity.WatchLaterFragment.WatchLaterAdapter.OverflowMenuClickListener;

class WatchLaterDeleteClickListener implements View.OnClickListener {

    final OverflowMenuClickListener listener;

    WatchLaterDeleteClickListener(final OverflowMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        // The menu must be cancelled before setDialog replaces the fragment's dialog slot, because
        // afterwards getDialog returns the alert.
        WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();

        AlertDialog.Builder alert = new AlertDialog.Builder(listener.adapter.fragment.getActivity());
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        String message = listener.adapter.fragment.getString(R.string.delete_watch_later_list_q);
        alert.setMessage(message);

        alert.setPositiveButton(R.string.yes, new WatchLaterDeleteConfirmListener(this));

        alert.setNegativeButton(R.string.no, new WatchLaterDeleteCancelListener(this));
        WatchLaterFragment.setDialog(listener.adapter.fragment, alert.show());

        // The message view and the buttons are looked up after show(), once the dialog has built
        // them.
        TextView textView = (TextView) WatchLaterFragment.getDialog(listener.adapter.fragment).findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WatchLaterFragment.getTabTextSize(listener.adapter.fragment));
        WatchLaterFragment.getDialog(listener.adapter.fragment).getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, WatchLaterFragment.getTabTextSize(listener.adapter.fragment));
        WatchLaterFragment.getDialog(listener.adapter.fragment).getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, WatchLaterFragment.getTabTextSize(listener.adapter.fragment));
    }
}
