package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;

/**
 * Opens the overflow menu for one history entry. Each item listener reaches the fragment and the
 * entry through this object.
 */
class PlayHistoryOverflowMenuListener implements View.OnClickListener {

    final WatchLaterFragment.PlayHistoryAdapter adapter;
    final WatchLaterFragment.PlayHistoryEntry entry;

    PlayHistoryOverflowMenuListener(WatchLaterFragment.PlayHistoryAdapter adapter, final WatchLaterFragment.PlayHistoryEntry playEntry) {
        this.adapter = adapter;
        this.entry = playEntry;
    }

    @Override
    public void onClick(View v) {

        // A rejected click returns before the last-click time is updated.
        if (!WatchLaterFragment.checkClickAllowed(adapter.fragment)) {

            return ;
        }

        WatchLaterFragment.setLastClickTime(adapter.fragment, System.currentTimeMillis());
        View menuView = adapter.fragment.getActivity().getLayoutInflater().inflate(R.layout.playhistory_list_submenu, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.fragment.getActivity());
        alert.setView(menuView);
        // The dialog is stored on the fragment so the item listeners can close it.
        WatchLaterFragment.setDialog(adapter.fragment, alert.show());

        View topView = menuView.findViewById(R.id.overflow_play_top);
        topView.setOnClickListener(new PlayTopClickListener(this));

        View playDeviceView = menuView.findViewById(R.id.overflow_play_device);
        // The play-on-device item starts hidden. It is shown only for non-recorded entries: with
        // the device name when a device record exists, or a generic label when none exists. A
        // device with a null name keeps it hidden.
        playDeviceView.setVisibility(View.GONE);
        //再生機を選択メニューの表示
        if(!entry.isRecordedItem) {
            DeviceRecord record = WatchLaterFragment.getApp(adapter.fragment).findCurrentItem();
            if(record != null){
                String deviceName = record.session.getFriendlyName();
                if(deviceName != null){
                    ((TextView) playDeviceView).setText(adapter.fragment.getString(R.string.wal_submenu_play_dev,deviceName));
                    playDeviceView.setVisibility(View.VISIBLE);
                }
            }else{
                ((TextView) playDeviceView).setText(adapter.fragment.getString(R.string.playback_on_playback_device));
                playDeviceView.setVisibility(View.VISIBLE);
            }
        }
        // The listener is attached even while the item stays hidden.
        playDeviceView.setOnClickListener(new PlayDeviceClickListener(this));

        View addWatchLaterView = menuView.findViewById(R.id.overflow_add_wal);
        addWatchLaterView.setOnClickListener(new AddToWatchLaterClickListener(this));
        // The add-to-watch-later item is always hidden in this menu.
        addWatchLaterView.setVisibility(View.GONE);

        View deleteView = menuView.findViewById(R.id.overflow_delete);
        deleteView.setOnClickListener(new DeleteClickListener(this));

        View cancelView = menuView.findViewById(R.id.overflow_cancel);
        cancelView.setOnClickListener(new OverflowCancelClickListener(this));

        // Window attributes are read after show() so that bottom gravity applies to the created
        // window.
        WindowManager.LayoutParams params = WatchLaterFragment.getDialog(adapter.fragment).getWindow().getAttributes();
        params.gravity = android.view.Gravity.BOTTOM;
        WatchLaterFragment.getDialog(adapter.fragment).getWindow().setAttributes(params);
    }
}
