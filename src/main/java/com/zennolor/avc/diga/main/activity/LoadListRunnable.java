/*
 * Starts loading one page of the recording list for a category, from a given offset and in a given
 * sort order, and stores the returned pending request on the fragment. The result arrives in
 * ListLoadCallback, which adds i4 to this task's offset to compute the next one.
 */
package com.zennolor.avc.diga.main.activity;

class LoadListRunnable implements Runnable {

    final String categoryName;
    final int categoryId;
    final RecListFragment fragment;
    final int offset;
    final String sortOrder;

    LoadListRunnable(RecListFragment fragment, int categoryId, int offset, String categoryName, String sortOrder) {
        this.fragment = fragment;
        this.categoryId = categoryId;
        this.offset = offset;
        this.categoryName = categoryName;
        this.sortOrder = sortOrder;
    }

    @Override
    public void run() {

        RecListFragment.setPendingTask(this.fragment, RecListFragment.getRemoteApi(this.fragment).startPairing(null, null, this.categoryId, this.offset, RecListFragment.getDeviceId(this.fragment), this.categoryName, this.sortOrder, new ListLoadCallback(this)));

    }
}
