/*
 * Hides the record footer's program_loading view; RecordListCallback posts it to the UI thread
 * when the result code is 3, with no other change.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class HideRecordLoadingOnNoticeRunnable implements Runnable {
    final RecordListCallback callback;

    HideRecordLoadingOnNoticeRunnable(RecordListCallback recordListCallback) { this.callback = recordListCallback; }
    @Override
    public void run() { callback.loader.fragment.getRecordFooter().findViewById(R.id.program_loading).setVisibility(8); }
}
