/*
 * Posted to the UI thread after a page of programs is added. It tells the fragment's program
 * adapter that its data changed and redraws the content list.
 */
package com.zennolor.avc.diga.main.activity;

class ListRefreshRunnable implements Runnable {

    ListRefreshRunnable(ProgramListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment.getProgramAdapter(this.callback.loader.fragment).notifyDataSetChanged();
        RecListFragment.getContentList(this.callback.loader.fragment).invalidate();
    }

    final ProgramListCallback callback;
}
