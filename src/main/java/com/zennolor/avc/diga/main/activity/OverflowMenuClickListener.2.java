package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;

/**
 * Builds the overflow menu for one recording row. The shown dialog is stored in the fragment so
 * each entry can dismiss it.
 */
class OverflowMenuClickListener implements View.OnClickListener {

    final RecListFragment.RecItemHolder holder;
    final RecListFragment.ItemMenuHandler menu;

    OverflowMenuClickListener(RecListFragment.ItemMenuHandler menu, RecListFragment.RecItemHolder holder) {
        this.menu = menu;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored unless the fragment allows them. The time recorded here feeds the
        // next check.
        if (RecListFragment.isClickAllowed(this.menu.fragment)) {
            RecListFragment.setLastClickTime(this.menu.fragment, System.currentTimeMillis());
            View subMenuView = this.menu.fragment.getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.menu.fragment.getActivity());
            builder.setView(subMenuView).setOnCancelListener(new MenuCancelListener(this));
            // Stored before the entry listeners are attached, because each of them dismisses this
            // dialog.
            RecListFragment.setLoadingDialog(this.menu.fragment, builder.show());
            subMenuView.findViewById(R.id.overflow_play_top).setOnClickListener(new PlayTopClickListener(this));
            View deviceItem = subMenuView.findViewById(R.id.overflow_play_device);
            // The device entry starts as GONE and is shown only for unlocked rows.
            deviceItem.setVisibility(8);
            if (!this.holder.locked) {
                DeviceRecord selectedDevice = RecListFragment.getApp(this.menu.fragment).getSelectedDevice();
                // With a selected device, the entry carries its name. A device with a null
                // friendly name leaves the entry hidden.
                if (selectedDevice != null) {
                    String deviceName = selectedDevice.session.getFriendlyName();
                    if (deviceName != null) {
                        ((TextView) deviceItem).setText(this.menu.fragment.getString(R.string.wal_submenu_play_dev, new Object[]{deviceName}));
                        deviceItem.setVisibility(0);
                    }
                } else {
                    ((TextView) deviceItem).setText(this.menu.fragment.getString(R.string.playback_on_playback_device));
                    deviceItem.setVisibility(0);
                }
            }
            // The listener is attached even when the entry stays hidden.
            deviceItem.setOnClickListener(new PlayDeviceClickListener(this));
            // Delete and edit title are never offered from this menu.
            subMenuView.findViewById(R.id.overflow_delete_content).setVisibility(8);
            subMenuView.findViewById(R.id.overflow_edit_title).setVisibility(8);
            subMenuView.findViewById(R.id.overflow_add_wal).setOnClickListener(new AddWalClickListener(this));
            subMenuView.findViewById(R.id.overflow_cancel).setOnClickListener(new CancelClickListener(this));
            // Gravity 80 is Gravity.BOTTOM, applied to the window of the dialog already shown.
            WindowManager.LayoutParams lparam = RecListFragment.getLoadingDialog(this.menu.fragment).getWindow().getAttributes();
            lparam.gravity = 80;
            RecListFragment.getLoadingDialog(this.menu.fragment).getWindow().setAttributes(lparam);
        }
    }
}
