/*
 * Runs once all downloads are cancelled for a confirmed connect. It hides the loading dialog,
 * selects the renderer for the item and then tells the play callback it is complete.
 */
package com.zennolor.avc.diga.main.activity;

class DismissRunnable implements Runnable {
    final ConnectCallback connectCallback;

    DismissRunnable(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run() {
        MOJBrowserActivity.getLoadingDialog(connectCallback.activity).dismiss();
        MOJBrowserActivity.selectRendererDevice(connectCallback.activity, connectCallback.item);
        connectCallback.callback.onComplete();
    }
}
