package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

/**
 * Runs on the UI thread after a page of summary rows has been appended. It hides the loading view
 * and redraws the list.
 */
class RecListFragment2$LoadSummaryTask$SummaryDataCallback$RefreshListRunnable implements Runnable {
    final RecListFragment2$LoadSummaryTask$SummaryDataCallback callback;

    RecListFragment2$LoadSummaryTask$SummaryDataCallback$RefreshListRunnable(RecListFragment2$LoadSummaryTask$SummaryDataCallback object) {
        this.callback = object;
    }

    @Override
    public void run() {
        RecListFragment2.getSummaryLoadingView(this.callback.task.fragment).setVisibility(4);
        RecListFragment2.getSummaryAdapter(this.callback.task.fragment).notifyDataSetChanged();
        RecListFragment2.getSummaryListView(this.callback.task.fragment).invalidate();
        // With an empty adapter, the no-content text replaces the list. Otherwise the list is
        // shown and the text is hidden.
        if (RecListFragment2.getSummaryAdapter(this.callback.task.fragment).getCount() == 0) {
            RecListFragment2.getEmptyText(this.callback.task.fragment).setText(R.string.summarylist_nocontent);
            RecListFragment2.getEmptyText(this.callback.task.fragment).setVisibility(0);
            RecListFragment2.getSummaryListView(this.callback.task.fragment).setVisibility(8);
            return;
        }
        RecListFragment2.getEmptyText(this.callback.task.fragment).setVisibility(8);
        RecListFragment2.getSummaryListView(this.callback.task.fragment).setVisibility(0);
    }
}
