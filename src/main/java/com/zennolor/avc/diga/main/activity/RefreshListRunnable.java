/*
 * Runs on the UI thread after a page of summaries is added. It hides the overlay and refreshes the
 * adapter and the list, then shows the empty text if the adapter has no rows, or the list
 * otherwise.
 */
package com.zennolor.avc.diga.main.activity;

class RefreshListRunnable implements Runnable {

    final ListLoadCallback callback;

    RefreshListRunnable(ListLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment.getLoadingOverlay(this.callback.loadTask.fragment).setVisibility(4);
        RecListFragment.getProgramAdapter(this.callback.loadTask.fragment).notifyDataSetChanged();
        RecListFragment.getSummaryList(this.callback.loadTask.fragment).invalidate();
        // The count is read after notifyDataSetChanged, so it includes the summaries just added.
        if (RecListFragment.getProgramAdapter(this.callback.loadTask.fragment).getCount() == 0) {
            RecListFragment.getEmptyText(this.callback.loadTask.fragment).setVisibility(0);
            RecListFragment.getSummaryList(this.callback.loadTask.fragment).setVisibility(8);
            return;
        }
        RecListFragment.getEmptyText(this.callback.loadTask.fragment).setVisibility(8);
        RecListFragment.getSummaryList(this.callback.loadTask.fragment).setVisibility(0);
    }
}
