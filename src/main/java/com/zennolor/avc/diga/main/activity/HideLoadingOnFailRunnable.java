/*
 * Posted to the UI thread when a list load fails, it hides the fragment's program loading view by
 * setting it to View.GONE.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class HideLoadingOnFailRunnable implements Runnable {

    final ListLoadCallback callback;

    HideLoadingOnFailRunnable(ListLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment.getRootView(this.callback.loadTask.fragment).findViewById(R.id.program_loading).setVisibility(8);
    }
}
