/*
 * Handles one recording-list page requested by RecordListLoader. On result 1 with status OK it
 * stores the total and the next page index, builds a RecItem for each ScheduleEntry with any
 * download state found for its records, queues items that have thumbnail data, and appends them to
 * the fragment's record items. Other outcomes show an error or only hide the footer's loading
 * view.
 */
package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.epg.model.ScheduleEntry;
import app.remote.RemoteApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class RecordListCallback implements RemoteApi.ContentListListener {
    final RecordListLoader loader;

    RecordListCallback(RecordListLoader recordListLoader) { this.loader = recordListLoader; }

    @Override
    public void onContentListResult(int result, String status, String message, String errorMsg, int total, int count, ArrayList<ScheduleEntry> items) {
        // Results are dropped if the fragment is detached, has lost its activity or reports the
        // device not ready, because the branches below call getActivity() and touch the fragment's
        // views.
        if (!loader.fragment.isDetached() && loader.fragment.getActivity() != null && loader.fragment.isDeviceReady()) {
            if (result == 1) {
                if (status.equals("OK")) {
                    loader.fragment.setRecordTotal(total);
                    // The next page index is the loader's offset plus the returned count; for
                    // example, offset 20 and count 10 give 30.
                    loader.fragment.setRecordPageIndex(loader.offset + count);
                    if (count > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            RecListFragment2.RecItem recItem = loader.fragment.new RecItem();
                            recItem.entry = items.get(i);
                            ArrayList<ContentRecord> records = loader.fragment.getDeviceSearchHelper().listRecordsFor(recItem.entry.metadata, 0);
                            // Take the download state from the first record that has one
                            int h = 0;
                            while (true) {
                                if (h < records.size()) {
                                    int id = records.get(h).id;
                                    // A record with status 2 is taken at once as state 3, progress
                                    // 100 and an empty message, without a task lookup.
                                    if (records.get(h).status == 2) {
                                        recItem.contentId = id;
                                        recItem.state = 3;
                                        recItem.progress = 100;
                                        recItem.statusMessage = "";
                                        break;
                                    }
                                    DownloadTaskHandler.DownloadTask task = loader.fragment.getDeviceSearchHelper().findTaskById(id);
                                    // Records without a download task are skipped; if no record
                                    // qualifies, the RecItem keeps the state it was created with.
                                    if (task == null) {
                                        h++;
                                    } else {
                                        recItem.contentId = id;
                                        recItem.state = task.getState();
                                        recItem.progress = task.getProgress();
                                        recItem.statusMessage = task.getStatusMessage();
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            if (recItem.entry.extraText == null || recItem.entry.extraText.isEmpty() || recItem.entry.imageUrl == null || recItem.entry.imageUrl.isEmpty()) {
                            } else {
                                // Adds happen under the queue's own lock, and the weak reference
                                // means the queue alone does not keep a RecItem alive.
                                synchronized (loader.fragment.pendingThumbnailItems) {
                                    loader.fragment.pendingThumbnailItems.add(new WeakReference(recItem));
                                }
                            }
                            loader.fragment.getRecordItems().add(recItem);
                        }
                        if (loader.fragment.getRecordLoadedCount() == loader.fragment.getRecordPageTotal()) {
                            loader.fragment.getRecordFooter().findViewById(R.id.program_loading).setVisibility(8);
                        }
                        loader.fragment.getActivity().runOnUiThread(new RefreshRecordListRunnable(this));
                    }
                    // A nonzero total ends here; a total of 0 replaces the list with the
                    // no-contents text.
                    if (total != 0) {
                        return;
                    }
                    loader.fragment.getEmptyTextView().setText(R.string.reclist_nocontents);
                    loader.fragment.getEmptyTextView().setVisibility(0);
                    loader.fragment.getRecordListView().setVisibility(8);
                    // 4 is View.INVISIBLE, so the loading view keeps its space, while 8
                    // (View.GONE) removes the list from the layout.
                    loader.fragment.getRecordLoadingView().setVisibility(4);
                    loader.fragment.getActivity().runOnUiThread(new HideRecordLoadingRunnable(this));
                } else {
                    // A non-empty errorMsg from the server is shown as given; otherwise the
                    // generic list-failure string is used.
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        loader.fragment.showError(null, loader.fragment.getString(R.string.get_RecordData_list_failed));
                    } else {
                        loader.fragment.showError(null, errorMsg);
                    }
                    // The no-contents text replaces the list only when the adapter is empty, so
                    // rows from earlier pages stay visible after a failed page.
                    if (loader.fragment.getRecordAdapter().getCount() == 0) {
                        loader.fragment.getEmptyTextView().setText(R.string.reclist_nocontents);
                        loader.fragment.getEmptyTextView().setVisibility(0);
                        loader.fragment.getRecordListView().setVisibility(8);
                    }
                    loader.fragment.getRecordLoadingView().setVisibility(4);
                    loader.fragment.getActivity().runOnUiThread(new HideRecordLoadingOnErrorRunnable(this));
                }
            } else if (result == 3) {
                // Result 3 only hides the footer's loading view; no error is shown and the list is
                // left as it is.
                loader.fragment.getActivity().runOnUiThread(new HideRecordLoadingOnNoticeRunnable(this));
            } else {
                // Any other result code gets the generic failure message and then the same
                // empty-list handling as the error branch.
                loader.fragment.showError(null, loader.fragment.getString(R.string.get_RecordData_list_failed));
                if (loader.fragment.getRecordAdapter().getCount() == 0) {
                    loader.fragment.getEmptyTextView().setText(R.string.reclist_nocontents);
                    loader.fragment.getEmptyTextView().setVisibility(0);
                    loader.fragment.getRecordListView().setVisibility(8);
                }
                loader.fragment.getRecordLoadingView().setVisibility(4);
                loader.fragment.getActivity().runOnUiThread(new HideRecordLoadingOnFailureRunnable(this));
            }
        }
    }
}
