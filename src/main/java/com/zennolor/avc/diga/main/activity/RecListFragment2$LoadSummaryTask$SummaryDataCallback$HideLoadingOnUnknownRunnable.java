package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

/**
 * Posted for any status code other than 1 or 3, after the error dialog. It hides the footer's
 * loading indicator.
 */
class RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingOnUnknownRunnable implements Runnable {
    final RecListFragment2$LoadSummaryTask$SummaryDataCallback callback;

    RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingOnUnknownRunnable(RecListFragment2$LoadSummaryTask$SummaryDataCallback object) {
        this.callback = object;
    }

    @Override
    public void run() {
        RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
    }
}
