/*
 * Handles one page of a program listing request started by ProgramListLoader. Replies that arrive
 * once the fragment is detached, has no activity or is inactive are dropped. Type 1 records the
 * total and the loaded count, then builds one RecItemHolder per schedule entry, carrying its
 * download state. It adds them to the summary's program list, hides the loading view once all
 * programs are in, and posts a list refresh to the UI thread. Type 2 shows a failure message and
 * hides the loading view; any other type is ignored.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.moj.R;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.epg.model.RecordingInfo;
import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;

import java.util.ArrayList;

class ProgramListCallback implements DigaApiClient.PairingCallback2 {

    ProgramListCallback(ProgramListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResult(
		int type,
		String info,
		String programId,
		String summaryId,
		int status,
		int total,
		int count,
		ArrayList<RecordingInfo> recordingInfoItems,
		ArrayList<ScheduleEntry> scheduleItems) {
        // Stops the reply from touching a fragment that can no longer show it.
        if (this.loader.fragment.isDetached() || this.loader.fragment.getActivity() == null || !this.loader.fragment.isActive()) {
            return;
        }

        switch (type) {
            case 1:
                RecListFragment.setTotalCount(this.loader.fragment, total);
                // The loaded count is the page offset plus this page's count; for example, offset
                // 20 and count 10 give 30.
                RecListFragment.setLoadedCount(this.loader.fragment, this.loader.offset + count);
                // An empty page returns here, so neither the loading view nor the list is touched.
                if (count <= 0) {
                    return;
                }
                // The loop runs over the received entries, not over count.
                for (int i = 0; i < scheduleItems.size(); i++) {
                    RecListFragment.RecItemHolder item = this.loader.fragment.new RecItemHolder();
                    item.entry = scheduleItems.get(i);
                    ArrayList<ContentRecord> contentRecords = RecListFragment.getDownloadManager(this.loader.fragment).listRecordsFor(item.entry.metadata, 0);
                    // The first record that is either in status 2 or has a live download task sets
                    // the item's transfer fields; records with neither are skipped.
                    for (int j = 0; j < contentRecords.size(); j++) {
                        boolean completed = false;
                        int mContentId = contentRecords.get(j).id;
                        // Status 2 (done) is shown as finished: state 3, progress 100 and an empty message.
                        if (contentRecords.get(j).status == 2) {
                            completed = true;
                        }
                        if (completed) {
                            item.transferId = mContentId;
                            item.transferState = 3;
                            item.transferProgress = 100;
                            item.errorMessage = "";
                            break;
                        }
                        // A record not yet done is matched to a live download task by its content
                        // ID.
                        DownloadTaskHandler.DownloadTask task = RecListFragment.getDownloadManager(this.loader.fragment).findTaskById(mContentId);
                        if (task != null) {
                            item.transferId = mContentId;
                            item.transferState = task.getState();
                            item.transferProgress = task.getProgress();
                            item.errorMessage = task.getStatusMessage();
                            break;
                        }
                    }
                    // Added even when no record matched, leaving its transfer fields at the
                    // holder's defaults.
                    this.loader.summaryItem.programs.add(item);
                }

                // With total 30 and 30 loaded, as in the example above, the loading view is
                // hidden; while they differ it stays visible for the next page.
                if (RecListFragment.getLoadedCount(this.loader.fragment) == RecListFragment.getTotalCount(this.loader.fragment)) {
                    RecListFragment.getRootView(this.loader.fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
                }
                RecListFragment.updateDownloadState(this.loader.fragment, this.loader.summaryItem);
                // The adapter refresh is posted to the UI thread, since the views must be changed
                // there.
                this.loader.fragment.getActivity().runOnUiThread(new ListRefreshRunnable(this));
                return;
            case 2:
                RecListFragment.showMessage(this.loader.fragment, null, this.loader.fragment.getString(R.string.get_DramaData_list_failed));
                // Without hiding the loading view, the spinner would stay after a failed load.
                this.loader.fragment.getActivity().runOnUiThread(new HideLoadingRunnable(this));
                return;
            default:
                return;
        }
    }

    final ProgramListLoader loader;

    /**
     * Hides the program loading view on the UI thread after a failed request.
     */
    class HideLoadingRunnable implements Runnable {
        final ProgramListCallback callback;

        HideLoadingRunnable(ProgramListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            RecListFragment.getRootView(this.callback.loader.fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
        }
    }
}
