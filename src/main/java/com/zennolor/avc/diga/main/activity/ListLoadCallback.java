/*
 * Receives the result of one page load started by LoadListRunnable and updates the fragment's
 * summary list. A success records the total and the next offset, appends one SummaryItem per
 * returned recording, and posts RefreshListRunnable. A zero total switches the view to the empty
 * text. A failure hides the loading views and shows a message for code 2. Results that arrive
 * while the fragment is detached, has no activity or is inactive are dropped.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;

import com.zennolor.avc.diga.moj.R;

import app.remote.DigaApiClient;
import app.epg.model.RecordingInfo;
import app.epg.model.ScheduleEntry;

import java.util.ArrayList;

class ListLoadCallback implements DigaApiClient.PairingCallback2 {

    final LoadListRunnable loadTask;

    ListLoadCallback(LoadListRunnable LoadListRunnable) {
        this.loadTask = LoadListRunnable;
    }

    @Override
    public void onResult(int i, String status, String errorCode, String errorMessage, int i2, int i3, int i4, ArrayList<RecordingInfo> arrayList, ArrayList<ScheduleEntry> schedules) {
        // getActivity() is dereferenced below to post to the UI thread, so a detached or inactive
        // fragment, or a null activity, must be excluded first.
        if (!this.loadTask.fragment.isDetached() && this.loadTask.fragment.getActivity() != null && this.loadTask.fragment.isActive()) {

            Activity activity;
            // Success needs both i == 1 and i2 == 0, and any other pair takes the failure branch.
            if (i == 1 && i2 == 0) {
                RecListFragment.setTabOffset(this.loadTask.fragment, i3);
                // The next offset advances by the count returned in i4, e.g. a task offset of 20
                // with i4 = 10 gives 30.
                RecListFragment.setNextOffset(this.loadTask.fragment, this.loadTask.offset + i4);

                if (i4 > 0) {
                    for (int index = 0; index < arrayList.size(); index++) {
                        RecListFragment.SummaryItem sectionItem = this.loadTask.fragment.new SummaryItem();
                        sectionItem.summary = arrayList.get(index);
                        sectionItem.programs = new ArrayList<>();
                        RecListFragment.getSummaries(this.loadTask.fragment).add(sectionItem);
                    }

                    // When the value stored from i3 equals the new next offset, the loading view
                    // is hidden, e.g. i3 = 30 after reaching offset 30.
                    if (RecListFragment.getTabOffset(this.loadTask.fragment) == RecListFragment.getNextOffset(this.loadTask.fragment)) {
                        RecListFragment.getRootView(this.loadTask.fragment).findViewById(R.id.program_loading).setVisibility(8);
                    }

                    this.loadTask.fragment.getActivity().runOnUiThread(new RefreshListRunnable(this));
                }
                // A nonzero i3 ends here. Only i3 == 0 falls through to show the empty text, hide
                // the list and make the overlay INVISIBLE.
                if (i3 != 0) {
                    return;
                }

                RecListFragment.getEmptyText(this.loadTask.fragment).setVisibility(0);
                RecListFragment.getSummaryList(this.loadTask.fragment).setVisibility(8);
                RecListFragment.getLoadingOverlay(this.loadTask.fragment).setVisibility(4);
                activity = this.loadTask.fragment.getActivity();
                Runnable hideLoadingRunnable = new HideLoadingRunnable(this);
                activity.runOnUiThread(hideLoadingRunnable);
            } else {
                // Only code 2 shows a message, and other failures just hide the loading views.
                if (i == 2) {
                    RecListFragment.showMessage(this.loadTask.fragment, null, this.loadTask.fragment.getString(R.string.get_DramaData_list_failed));
                }

                RecListFragment.getLoadingOverlay(this.loadTask.fragment).setVisibility(4);
                activity = this.loadTask.fragment.getActivity();
                Runnable hideLoadingOnFailRunnable = new HideLoadingOnFailRunnable(this);
                activity.runOnUiThread(hideLoadingOnFailRunnable);
            }
        }
    }

}
