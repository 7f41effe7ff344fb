/*
 * Runs on the worker thread started by WatchLaterClickListener and decides how a watch later entry
 * is played. It asks the download task handler whether the content is available. A negative status
 * shows the returned message and re-enables the image on the UI thread. A dubbing count of 1 hands
 * the rest to showCopyOnceDialog with a PlayWatchLaterRunnable. Otherwise it looks up the device
 * value and queues a download, or re-enables the image when no value is found.
 */
package com.zennolor.avc.diga.main.activity;

import app.dlc.DownloadTaskHandler;

class WatchLaterPlayRunnable implements Runnable {

    final WatchLaterClickListener clickListener;

    WatchLaterPlayRunnable(WatchLaterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {

        DownloadTaskHandler downloadHandler = WatchLaterFragment.getDownloadTaskHandler(clickListener.adapter.fragment);

        DownloadTaskHandler.TakeoutCheckResult result = downloadHandler.checkContentAvailable(clickListener.entry.recordState, clickListener.entry.remark, clickListener.entry.item.media);
        if (result.status < 0) {

            String message = result.message;
            WatchLaterFragment.showMessageDialogSafe(clickListener.adapter.fragment, null, message);

            // View changes must run on the UI thread, so the image is re-enabled through
            // runOnUiThread rather than from this worker.
            clickListener.adapter.fragment.getActivity().runOnUiThread(new ResetClickableRunnable(this));
        } else if (result.dubbingCount == 1) {

            WatchLaterFragment.showCopyOnceDialog(clickListener.adapter.fragment, clickListener.imageView, new PlayWatchLaterRunnable(this));
        } else {

            String url = WatchLaterFragment.getApp(clickListener.adapter.fragment).findDevice(clickListener.entry.item.deviceId).getValueById(WatchLaterFragment.getTotalCount(clickListener.adapter.fragment));
            if (url != null) {

                WatchLaterFragment.getDownloadTaskHandler(clickListener.adapter.fragment).enqueueDownload(clickListener.entry.recordState, clickListener.entry.remark, clickListener.entry.item.media, url, false, false , false);
            } else {

                clickListener.adapter.fragment.getActivity().runOnUiThread(new ResetClickableOnErrorRunnable(this));
            }
        }
    }
}
