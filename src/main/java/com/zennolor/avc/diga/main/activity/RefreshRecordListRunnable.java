/*
 * Runs on the UI thread after RecordListCallback appends a page. It hides the loading view,
 * redraws the record list, and then shows either the list or the no-contents text depending on
 * whether the adapter is empty.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

class RefreshRecordListRunnable implements Runnable {
    final RecordListCallback callback;

    RefreshRecordListRunnable(RecordListCallback recordListCallback) { this.callback = recordListCallback; }
    @Override
    public void run() {
        RecListFragment2 recListFragment = callback.loader.fragment;
        recListFragment.getRecordLoadingView().setVisibility(4);
        recListFragment.getRecordAdapter().notifyDataSetChanged();
        recListFragment.getRecordListView().invalidate();
        // The count is read after notifyDataSetChanged, so it includes the items just added.
        if (recListFragment.getRecordAdapter().getCount() == 0) {
            recListFragment.getEmptyTextView().setText(R.string.reclist_nocontents);
            recListFragment.getEmptyTextView().setVisibility(0);
            recListFragment.getRecordListView().setVisibility(8);
            return;
        }
        recListFragment.getEmptyTextView().setVisibility(8);
        recListFragment.getRecordListView().setVisibility(0);
    }
}
