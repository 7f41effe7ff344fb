package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.moj.R;

/**
 * Posted to the UI thread after a failed program load to hide the loading indicator.
 */
class HideLoadingRunnable implements Runnable {
    final ProgramListCallback callback;

    HideLoadingRunnable(ProgramListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment.getRootView(this.callback.loader.fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
    }
}
