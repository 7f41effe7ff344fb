/*
 * Hides the record footer's program_loading view; RecordListCallback posts it to the UI thread
 * when the result code is neither 1 nor 3.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class HideRecordLoadingOnFailureRunnable implements Runnable {
    final RecordListCallback callback;

    HideRecordLoadingOnFailureRunnable(RecordListCallback recordListCallback) { this.callback = recordListCallback; }
    @Override
    public void run() { callback.loader.fragment.getRecordFooter().findViewById(R.id.program_loading).setVisibility(8); }
}
