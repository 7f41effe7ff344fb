package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

/**
 * Posted after a status 1 reply whose result code is not OK, following the error dialog. It hides
 * the footer's loading indicator.
 */
class RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingAfterErrorRunnable implements Runnable {
    final RecListFragment2$LoadSummaryTask$SummaryDataCallback callback;

    RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingAfterErrorRunnable(RecListFragment2$LoadSummaryTask$SummaryDataCallback object) {
        this.callback = object;
    }

    @Override
    public void run() {
        RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
    }
}
