/*
 * DevicePlayTask passes this to confirmCopyOnce for items with a dubbing count of 1. It queues the
 * download with the same arguments as the direct path, except that the fifth argument is true, and
 * stores the returned id on the row's holder.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.MediaItem;

class StartDownloadRunnable implements Runnable {

    final String genreValue;
    final MediaItem item;
    final String title;
    final String typeCode;

    final DevicePlayTask task;

    StartDownloadRunnable(DevicePlayTask task, String typeCode, String title, MediaItem item, String genreValue) {
        this.task = task;
        this.typeCode = typeCode;
        this.title = title;
        this.item = item;
        this.genreValue = genreValue;
    }

    @Override
    public void run() {
        this.task.holder.transferId = RecListFragment.getDownloadManager(this.task.fragment).enqueueDownload(this.typeCode, this.title, this.item, this.genreValue, true, false, true);
    }
}
