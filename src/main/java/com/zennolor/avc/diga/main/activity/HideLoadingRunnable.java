/*
 * Posted to the UI thread when a successful list load reports a zero total, it hides the program
 * loading view (View.GONE).
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class HideLoadingRunnable implements Runnable {

    final ListLoadCallback callback;

    HideLoadingRunnable(ListLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment.getRootView(this.callback.loadTask.fragment).findViewById(R.id.program_loading).setVisibility(8);
    }
}
