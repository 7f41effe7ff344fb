package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;

/**
 * Opens the bottom-anchored overflow dialog for one watch-later entry. Each button listener is
 * given this instance to reach the adapter and the entry.
 */
class OverflowMenuClickListener implements View.OnClickListener {

    final WatchLaterFragment.WatchLaterAdapter adapter;
    final WatchLaterFragment.WatchLaterEntry entry;

    @Override
    public void onClick(View view) {
        if (!(WatchLaterFragment.checkClickAllowed(adapter.fragment)))
        {
            return;
        }
        // The click time is stamped before the dialog is built, so checkClickAllowed judges the
        // next tap against this one.
        WatchLaterFragment.setLastClickTime(adapter.fragment, System.currentTimeMillis());
        View parentDialogLayout = adapter.fragment.getActivity().getLayoutInflater().inflate(R.layout.wal_list_submenu, null);
        AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(adapter.fragment.getActivity());
        dialogBuilder1.setView(parentDialogLayout);
        // The shown dialog is stored on the fragment. The gravity change at the end reads it back
        // through getDialog.
        WatchLaterFragment.setDialog(adapter.fragment, dialogBuilder1.show());

        View button_play_top = parentDialogLayout.findViewById(R.id.overflow_play_top);
        button_play_top.setOnClickListener(new WatchLaterPlayClickListener(this));

        // A null or empty play URL hides both play buttons. The same test is repeated for the
        // device button below.
        if((entry.program.playUrl == null) || (entry.program.playUrl.isEmpty() ) )
        {
            button_play_top.setVisibility(View.GONE);
        }

        View button_play_dev = parentDialogLayout.findViewById(R.id.overflow_play_device);


        // With no current device, the generic playback label is used. A device whose name is null
        // hides the button instead.
        DeviceRecord rec1 = WatchLaterFragment.getApp(adapter.fragment).findCurrentItem();
        if (rec1 != null)
        {
            String name = rec1.session.getFriendlyName();
            if (name != null)
            {
                ((TextView)button_play_dev).setText(adapter.fragment.getString(R.string.wal_submenu_play_dev, name));
            }
            else
            {
                button_play_dev.setVisibility(View.GONE);
            }

        }
        else
        {
            ((TextView)button_play_dev).setText(adapter.fragment.getString(R.string.playback_on_playback_device));
        }

        button_play_dev.setOnClickListener(new WatchLaterPlayDeviceClickListener(this));

        if((entry.program.playUrl == null) || (entry.program.playUrl.isEmpty()) )
        {
            button_play_dev.setVisibility(View.GONE);
        }

        View button_delete = parentDialogLayout.findViewById(R.id.overflow_delete);
        button_delete.setOnClickListener(new WatchLaterDeleteClickListener(this));

        View button_cancel = parentDialogLayout.findViewById(R.id.overflow_cancel);
        button_cancel.setOnClickListener(new WatchLaterCancelClickListener(this));

        // The attributes are changed on the live window after show(), which pins the dialog to the
        // bottom.
        WindowManager.LayoutParams dialogparams = WatchLaterFragment.getDialog(adapter.fragment).getWindow().getAttributes();

        dialogparams.gravity = Gravity.BOTTOM;

        WatchLaterFragment.getDialog(adapter.fragment).getWindow().setAttributes(dialogparams);
    }

    OverflowMenuClickListener(WatchLaterFragment.WatchLaterAdapter adapter, WatchLaterFragment.WatchLaterEntry entry)
    {
        this.adapter = adapter;
        this.entry = entry;
    }
}
