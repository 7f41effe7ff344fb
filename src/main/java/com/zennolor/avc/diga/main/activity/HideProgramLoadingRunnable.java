/*
 * Hides the program_loading view in the fragment's summary footer, reached through the callback's
 * loader; 8 is View.GONE, so the view also stops taking layout space.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

import com.zennolor.avc.diga.main.activity.RecListFragment2.ProgramListCallback;

class HideProgramLoadingRunnable implements Runnable {
    final ProgramListCallback callback;

    HideProgramLoadingRunnable(ProgramListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        RecListFragment2 recListFragment = callback.loader.fragment;
        recListFragment.getSummaryFooter().findViewById(R.id.program_loading).setVisibility(8);
    }
}
