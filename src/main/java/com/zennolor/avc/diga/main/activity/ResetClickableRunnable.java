/*
 * Re-enables taps on the row's image. It is posted to the UI thread after the availability check
 * reports a negative status.
 */
package com.zennolor.avc.diga.main.activity;

class ResetClickableRunnable implements Runnable {

    final WatchLaterPlayRunnable runnable;

    ResetClickableRunnable(WatchLaterPlayRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {

        runnable.clickListener.imageView.setClickable(true);
    }
}
