/*
 * Hides the record footer's program_loading view; RecordListCallback posts it to the UI thread
 * after an OK result whose total is 0.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class HideRecordLoadingRunnable implements Runnable {
    final RecordListCallback callback;

    HideRecordLoadingRunnable(RecordListCallback recordListCallback) { this.callback = recordListCallback; }
    @Override
    public void run() { callback.loader.fragment.getRecordFooter().findViewById(R.id.program_loading).setVisibility(8); }
}
