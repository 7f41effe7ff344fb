package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

/**
 * Posted to the UI thread once the device reports zero recordings in total. It hides the footer's
 * loading indicator.
 */
class RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingAfterEmptyRunnable implements Runnable {
    final RecListFragment2$LoadSummaryTask$SummaryDataCallback callback;

    RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingAfterEmptyRunnable(RecListFragment2$LoadSummaryTask$SummaryDataCallback object) {
        this.callback = object;
    }

    @Override
    public void run() {
        RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
    }
}
