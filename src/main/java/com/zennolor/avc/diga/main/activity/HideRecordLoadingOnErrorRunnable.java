/*
 * Hides the record footer's program_loading view; RecordListCallback posts it to the UI thread
 * when result 1 arrives without OK status.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class HideRecordLoadingOnErrorRunnable implements Runnable {
    final RecordListCallback callback;

    HideRecordLoadingOnErrorRunnable(RecordListCallback recordListCallback) { this.callback = recordListCallback; }
    @Override
    public void run() { callback.loader.fragment.getRecordFooter().findViewById(R.id.program_loading).setVisibility(8); }
}
