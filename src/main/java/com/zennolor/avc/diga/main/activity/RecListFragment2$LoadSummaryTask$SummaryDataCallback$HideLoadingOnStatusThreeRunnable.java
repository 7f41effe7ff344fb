package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

/**
 * Posted when the reply has status code 3. It only hides the footer's loading indicator and shows
 * no dialog or empty text.
 */
class RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingOnStatusThreeRunnable implements Runnable {
    final RecListFragment2$LoadSummaryTask$SummaryDataCallback callback;

    RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingOnStatusThreeRunnable(RecListFragment2$LoadSummaryTask$SummaryDataCallback object) {
        this.callback = object;
    }

    @Override
    public void run() {
        RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
    }
}
