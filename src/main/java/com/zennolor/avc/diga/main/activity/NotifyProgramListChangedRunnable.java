/*
 * Tells the fragment's program adapter that its data changed and invalidates the content list view
 * so it redraws; both calls touch views, so it runs on the UI thread.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.main.activity.RecListFragment2.ProgramListCallback;

class NotifyProgramListChangedRunnable implements Runnable {
    final ProgramListCallback callback;

    NotifyProgramListChangedRunnable(ProgramListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment2 recListFragment = callback.loader.fragment;
        recListFragment.getProgramAdapter().notifyDataSetChanged();
        recListFragment.getContentListView().invalidate();
    }
}
