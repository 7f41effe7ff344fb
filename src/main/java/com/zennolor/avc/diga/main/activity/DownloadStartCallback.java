/*
 * Receives the destination chosen in the title editor. A non-null path starts the download on a
 * new thread, and a null path is treated as a cancel.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;

import app.device2.DeviceRecord;

    class DownloadStartCallback implements RecordListFragment.ActionCallback {
        final DeviceLookupTask lookupTask;
        final SearchDeviceResult result;
        final DeviceRecord deviceRecord;

        DownloadStartCallback(DeviceLookupTask lookupTask, SearchDeviceResult result, DeviceRecord deviceRecord) {
            this.lookupTask = lookupTask;
            this.result = result;
            this.deviceRecord = deviceRecord;
        }

        @Override
        public void accept(String destinationPath) {
            if (destinationPath != null) {
                new Thread(new DownloadTask(this, destinationPath)).start();
            } else {
                // Turns the icon disabled by DownloadClickListener back on, so the user can try
                // again.
                lookupTask.clickListener.holder.downloadImage.setClickable(true);
            }
        }
    }
