package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.epg.model.ScheduleEntry;
import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;

import java.lang.ref.WeakReference;

/**
 * Click handler for a recording row's overflow button. It builds a dialog with play,
 * play-on-device, delete, edit-title, add-to-WAL and cancel entries for one RecItem.
 */
class OverflowMenuClickListener implements View.OnClickListener {
    final RecListFragment2.ProgramAdapter adapter;
    final RecListFragment2.RecItem item;

    OverflowMenuClickListener(RecListFragment2.ProgramAdapter adapter, RecListFragment2.RecItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // When the fragment refuses operations, nothing is marked as started and no dialog is
        // shown.
        if (!RecListFragment2.canOperate(this.adapter.fragment)) {
            return;
        }
        RecListFragment2.beginAction(this.adapter.fragment);
        RecListFragment2.setLastActionTime(this.adapter.fragment, System.currentTimeMillis());
        View menuView = this.adapter.fragment.getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.getActivity());
        // Cancelling with back or an outside tap clears the stored dialog, just as every button
        // does, so a closed dialog is never left in the fragment.
        builder.setView(menuView).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override // android.content.DialogInterface.OnCancelListener
            public final void onCancel(DialogInterface dialog) {
                RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
            }
        });
        // The dialog must be stored before the handlers below are attached. They and the gravity
        // change at the end read it back through getOverflowDialog.
        RecListFragment2.setOverflowDialog(this.adapter.fragment, builder.show());
        menuView.findViewById(R.id.overflow_play_top).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                ConnectionState connection = null;
                // Playback runs only when entry.enabled is false. Otherwise the pairing-expired
                // message is shown instead.
                if (!OverflowMenuClickListener.this.item.entry.enabled) {
                    ScheduleEntry scheduleForPlay = OverflowMenuClickListener.this.item.entry;
                    int startPosition = 0;
                    // A remote item gets a ConnectionState built from its metadata and starts at
                    // 0. A local item has a null connection and uses its downloadId as the start
                    // position.
                    if (!OverflowMenuClickListener.this.item.local) {
                        connection = new ConnectionState(scheduleForPlay.metadata.toString());
                    } else {
                        startPosition = OverflowMenuClickListener.this.item.downloadId;
                    }
                    // This mutates the shared entry, so the list row sees priority 0 and state "0"
                    // afterwards.
                    scheduleForPlay.priority = 0;
                    scheduleForPlay.metadata.state = "0";
                    // A zero start position is resolved by the fragment from the item id. This
                    // covers remote items and local items whose downloadId is still 0.
                    if (startPosition == 0) {
                        MediaItem mediaItem = scheduleForPlay.metadata;
                        startPosition = RecListFragment2.resolveStartPosition(OverflowMenuClickListener.this.adapter.fragment, mediaItem, mediaItem.itemId);
                    }
                    // Only this item is kept pending, and only weakly, so a recycled row can still
                    // be collected.
                    RecListFragment2.getPendingList(OverflowMenuClickListener.this.adapter.fragment).clear();
                    RecListFragment2.setPendingRef(OverflowMenuClickListener.this.adapter.fragment, new WeakReference<>(OverflowMenuClickListener.this.item));
                    RecListFragment2.getRecListListener(OverflowMenuClickListener.this.adapter.fragment).startPlayback(scheduleForPlay.metadata, connection, startPosition);
                    return;
                }
                RecListFragment2.showMessage(OverflowMenuClickListener.this.adapter.fragment, null, OverflowMenuClickListener.this.adapter.fragment.getString(R.string.error_pairing_expired_for_play));
            }
        });
        View playDeviceView = menuView.findViewById(R.id.overflow_play_device);
        // Hidden by default and shown only for remote items. With a playback device it reads the
        // device name, but stays hidden if that name is null. With no device it shows the generic
        // label.
        playDeviceView.setVisibility(View.GONE);
        if (!this.item.local) {
            DeviceRecord recorder = RecListFragment2.getApp(this.adapter.fragment).findCurrentItem();
            if (recorder != null) {
                String deviceName = recorder.session.getFriendlyName();
                if (deviceName != null) {
                    ((TextView) playDeviceView).setText(this.adapter.fragment.getString(R.string.wal_submenu_play_dev, new Object[]{deviceName}));
                    playDeviceView.setVisibility(View.VISIBLE);
                }
            } else {
                ((TextView) playDeviceView).setText(this.adapter.fragment.getString(R.string.playback_on_playback_device));
                playDeviceView.setVisibility(View.VISIBLE);
            }
        }
        playDeviceView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                ConnectionState connection = new ConnectionState(OverflowMenuClickListener.this.item.entry.metadata.toString());
                MediaItem mediaItem = OverflowMenuClickListener.this.item.entry.metadata;
                // Integer.valueOf throws NumberFormatException unless mediaItem.state is a decimal
                // integer string.
                RecListFragment2.getRecListListener(OverflowMenuClickListener.this.adapter.fragment).requestDeviceAction(0, Integer.valueOf(mediaItem.state), 1, connection, mediaItem);
            }
        });
        View deleteView = menuView.findViewById(R.id.overflow_delete_content);
        deleteView.setVisibility(View.VISIBLE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                // Unlike play and add, this does not close the overflow dialog. After the delete
                // request answers, DeleteConfirmClickListener dismisses and clears it.
                RecListFragment2.deleteContent(OverflowMenuClickListener.this.adapter.fragment, OverflowMenuClickListener.this.item);
            }
        });
        View editTitleView = menuView.findViewById(R.id.overflow_edit_title);
        // Title editing is hidden only when the item's record carries the MC_NOTTLE flag. It stays
        // visible when no record is found.
        DeviceRecord recorder2 = RecListFragment2.getApp(this.adapter.fragment).findItemById(this.item.entry.programId);
        boolean isV2 = false;
        if (recorder2 != null) {
            isV2 = recorder2.session.hasDeviceCap("MC_NOTTLE");
        }
        if (isV2) {
            editTitleView.setVisibility(View.GONE);
        } else {
            editTitleView.setVisibility(View.VISIBLE);
        }
        editTitleView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                RecListFragment2.editTitle(OverflowMenuClickListener.this.adapter.fragment, OverflowMenuClickListener.this.item);
            }
        });
        View addWalView = menuView.findViewById(R.id.overflow_add_wal);
        addWalView.setVisibility(View.VISIBLE);
        addWalView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                RecListFragment2.addToWal(OverflowMenuClickListener.this.adapter.fragment, OverflowMenuClickListener.this.item.entry.metadata);
            }
        });
        menuView.findViewById(R.id.overflow_cancel).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
            }
        });
        WindowManager.LayoutParams lp = RecListFragment2.getOverflowDialog(this.adapter.fragment).getWindow().getAttributes();
        // 80 is Gravity.BOTTOM, so the dialog is anchored to the bottom of the screen.
        lp.gravity = 80;
        RecListFragment2.getOverflowDialog(this.adapter.fragment).getWindow().setAttributes(lp);
    }
}
