/*
 * Re-enables taps on the watch later row's image. It is posted to the UI thread when no device
 * value is found for playback.
 */
package com.zennolor.avc.diga.main.activity;

class ResetClickableOnErrorRunnable implements Runnable {

    final WatchLaterPlayRunnable runnable;

    ResetClickableOnErrorRunnable(WatchLaterPlayRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {

        runnable.clickListener.imageView.setClickable(true);
    }
}
