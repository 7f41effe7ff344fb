/*
 * Runs on the task runner and only re-posts the list start, as ShowMediaRunnable, to the
 * activity's search handler.
 */
package com.zennolor.avc.diga.main.activity;

class ShowMediaTask implements Runnable {
    final ShowMediaCallback callback;

    ShowMediaTask(ShowMediaCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MOJBrowserActivity.getSearchHandler(callback.activity).post(new ShowMediaRunnable(this));
    }
}
