/*
 * Checks on a worker thread that the device owning a clicked recording can be reached. The item's
 * programId is mapped to a stored DeviceRecord, and the download manager then searches the network
 * for that record's session UDN. A miss shows an error and posts a row reset to the UI thread. A
 * hit hands the row to the title editor.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;

    class DeviceLookupTask implements Runnable {
        final DownloadClickListener clickListener;

        DeviceLookupTask(DownloadClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void run() {
            // findItemById returns null for an unknown device, which is handled like a device that
            // is not on the network.
            DeviceRecord deviceRecord = RecordListFragment.getMojApplication(clickListener.adapter.fragment).findItemById(clickListener.recordItem.item.programId);
            SearchDeviceResult searchResult = deviceRecord == null ? null : RecordListFragment.getDownloadManager(clickListener.adapter.fragment).searchDevice(deviceRecord.session.getUdn());

            if (searchResult == null) {
                RecordListFragment.callShowErrorMessage(clickListener.adapter.fragment, null, clickListener.adapter.fragment.getString(R.string.device_is_not_found_in_same_network));
                clickListener.adapter.fragment.getActivity().runOnUiThread(new ContentHighlightResetRunnable(this));
                return;
            }

            // The search result and the record travel inside the callback, so the download step
            // does not repeat the lookup.
            RecordListFragment.editTitle(clickListener.adapter.fragment,
                    clickListener.recordItem, new DownloadStartCallback(this, searchResult, deviceRecord));
        }
    }
