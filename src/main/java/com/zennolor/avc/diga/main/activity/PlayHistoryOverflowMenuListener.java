/*
 * Builds and drives the overflow menu for one play history row. A tap proceeds only if the
 * fragment's click check allows it. It then records the click time and inflates the submenu into
 * an alert shown at the bottom of the screen, stored as the fragment's current dialog. Each row of
 * the menu gets a listener that reaches the row's entry and the fragment through this object. Each
 * action closes that dialog first, then plays the entry, plays it on a device, adds it to watch
 * later, deletes it or simply closes.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.parse.ConnectionState;
import app.parse.MediaItem;

class PlayHistoryOverflowMenuListener implements View.OnClickListener {

    /**
     * The fragment reached through this adapter supplies the dialog slot, the controller and the
     * other shared state that every menu action uses.
     */
    final WatchLaterFragment.PlayHistoryAdapter adapter;
    final WatchLaterFragment.PlayHistoryEntry entry;

    PlayHistoryOverflowMenuListener(WatchLaterFragment.PlayHistoryAdapter adapter, final WatchLaterFragment.PlayHistoryEntry playEntry) {
        this.adapter = adapter;
        this.entry = playEntry;
    }

    @Override
    public void onClick(View v) {

        // When the fragment refuses the click, no menu opens. The last click time is stamped only
        // for accepted taps.
        if (!WatchLaterFragment.checkClickAllowed(adapter.fragment)) {

            return ;
        }

        WatchLaterFragment.setLastClickTime(adapter.fragment, System.currentTimeMillis());
        View menuView = adapter.fragment.getActivity().getLayoutInflater().inflate(R.layout.playhistory_list_submenu, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.fragment.getActivity());
        alert.setView(menuView);
        // The dialog is stored here so that the row handlers and the window change below can find
        // it through getDialog.
        WatchLaterFragment.setDialog(adapter.fragment, alert.show());

        View topView = menuView.findViewById(R.id.overflow_play_top);
        topView.setOnClickListener(new PlayTopClickListener(this));

        View playDeviceView = menuView.findViewById(R.id.overflow_play_device);
        // The device row starts hidden. It can become visible only for entries that are not
        // downloaded.
        playDeviceView.setVisibility(View.GONE);
        //再生機を選択メニューの表示
        if(!entry.downloaded) {
            // If a renderer is found, the row names it, but stays hidden when that renderer has no
            // friendly name. If none is found, a generic play-on-device label is shown instead.
            DeviceRecord record = WatchLaterFragment.getApp(adapter.fragment).findRendererItem();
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
        // The listener is attached even while the row is hidden; a view set to GONE receives no
        // taps.
        playDeviceView.setOnClickListener(new PlayDeviceClickListener(this));

        View addWatchLaterView = menuView.findViewById(R.id.overflow_add_wal);
        addWatchLaterView.setOnClickListener(new AddToWatchLaterClickListener(this));
        // The add-to-watch-later row is wired to its listener but hidden for play history entries.
        addWatchLaterView.setVisibility(View.GONE);

        View deleteView = menuView.findViewById(R.id.overflow_delete);
        deleteView.setOnClickListener(new DeleteClickListener(this));

        View cancelView = menuView.findViewById(R.id.overflow_cancel);
        cancelView.setOnClickListener(new OverflowCancelClickListener(this));

        // The window exists only after show(). Its attributes are read, the gravity is set to
        // bottom, and the attributes are written back.
        WindowManager.LayoutParams params = WatchLaterFragment.getDialog(adapter.fragment).getWindow().getAttributes();
        params.gravity = android.view.Gravity.BOTTOM;
        WatchLaterFragment.getDialog(adapter.fragment).getWindow().setAttributes(params);
    }

    /**
     * Plays the entry from position "0" when its pairing status is exactly "0". For any other
     * status it shows the pairing-expired message instead.
     */
    class PlayTopClickListener implements View.OnClickListener {

        final PlayHistoryOverflowMenuListener listener;

        PlayTopClickListener(final PlayHistoryOverflowMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
            if (listener.entry.record.pairingStatus.equals("0")) {

                int itemType = 0;
                ConnectionState connectionState = null;

                // Non-recorded entries pass a ConnectionState built from the media item; recorded
                // entries pass their contentId.
                if (!listener.entry.downloaded) {
                    connectionState = new ConnectionState(listener.entry.record.media.toString());
                } else {
                    itemType = listener.entry.contentId;
                }

                // Both positions are set to "0" before playRecord receives the media item.
                listener.entry.record.position = "0";
                listener.entry.record.media.position = "0";


                // A zero item type, including a recorded entry whose contentId is 0, is looked up
                // from the fragment.
                if (itemType == 0) {
                    itemType = WatchLaterFragment.getRecordingStatus(listener.adapter.fragment, listener.entry.record.media, listener.entry.record.media.deviceId);

                }

                // connectionState stays null for downloaded entries. Example: a downloaded entry
                // with contentId 7 passes a null connection and item type 7. A non-downloaded
                // entry passes a ConnectionState and a type looked up from the fragment.
                WatchLaterFragment.getController(listener.adapter.fragment).playRecord(listener.entry.record.media, connectionState, itemType);

            } else {

                WatchLaterFragment.showMessageDialogSafe(listener.adapter.fragment, null, listener.adapter.fragment.getString(R.string.error_pairing_expired_for_play));
            }
        }
    }

    /**
     * Sends the entry to a playback device through dispatchCommand, using the media's stored
     * position.
     */
    class PlayDeviceClickListener implements View.OnClickListener {

        final PlayHistoryOverflowMenuListener listener;

        PlayDeviceClickListener(PlayHistoryOverflowMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
            ConnectionState connectionState = new ConnectionState(listener.entry.record.media.toString());
            MediaItem item = listener.entry.record.media;

            // Integer.valueOf parses the position string, so a non-numeric position throws
            // NumberFormatException. Unlike PlayTopClickListener, this path does not reset the
            // position to "0" first.
            WatchLaterFragment.getController(listener.adapter.fragment).dispatchCommand(0, Integer.valueOf(item.position), 1, connectionState, item);
        }
    }

    /**
     * Closes the menu without any other action.
     */
    class OverflowCancelClickListener implements View.OnClickListener {

        final PlayHistoryOverflowMenuListener listener;

        OverflowCancelClickListener(PlayHistoryOverflowMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            WatchLaterFragment.getDialog(listener.adapter.fragment).cancel();
        }
    }
}
