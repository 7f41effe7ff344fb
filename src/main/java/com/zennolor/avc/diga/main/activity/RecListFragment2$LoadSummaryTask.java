package com.zennolor.avc.diga.main.activity;

/**
 * Requests one page of summaries: count rows starting at startIndex, with the given sort key and
 * order, for the fragment's device.
 */
class RecListFragment2$LoadSummaryTask implements Runnable {
    final RecListFragment2 fragment;
    final int count;
    final int startIndex;
    final String sortKey;
    final String sortOrder;

    RecListFragment2$LoadSummaryTask(RecListFragment2 object, int count, int startIndex, String sortKey, String sortOrder) {
        this.fragment = object;
        this.count = count;
        this.startIndex = startIndex;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    @Override
    public void run() {
        // The returned request is stored as the fragment's pending request.
        RecListFragment2.setPendingRequest(this.fragment, RecListFragment2.getRecDeviceHelper(this.fragment).startSend(this.count, this.startIndex, RecListFragment2.getDeviceKey(this.fragment), this.sortKey, this.sortOrder, new RecListFragment2$LoadSummaryTask$SummaryDataCallback(this)));
    }
}
