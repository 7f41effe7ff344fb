/*
 * Continues playing a watch later entry. WatchLaterPlayRunnable passes it to showCopyOnceDialog.
 * It looks up the device value for the fragment's total count and, if one is found, queues a
 * download of the entry with the first flag set to true. If no value is found, it makes the image
 * clickable again.
 */
package com.zennolor.avc.diga.main.activity;

class PlayWatchLaterRunnable implements Runnable {

    final WatchLaterPlayRunnable runnable;

    PlayWatchLaterRunnable(WatchLaterPlayRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {

        String url = WatchLaterFragment.getApp(runnable.clickListener.adapter.fragment).findDevice(runnable.clickListener.entry.item.deviceId).getValueById(WatchLaterFragment.getTotalCount(runnable.clickListener.adapter.fragment));
        if (url != null) {

            WatchLaterFragment.getDownloadTaskHandler(runnable.clickListener.adapter.fragment).enqueueDownload(runnable.clickListener.entry.recordState, runnable.clickListener.entry.remark, runnable.clickListener.entry.item.media, url, true, false ,false);
        } else {

            runnable.clickListener.imageView.setClickable(true);
        }
    }
}
