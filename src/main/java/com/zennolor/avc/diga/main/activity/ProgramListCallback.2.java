package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.epg.model.ScheduleEntry;
import app.remote.RemoteApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Handles one page of programs for a summary item. Each entry becomes a RecItem appended to
 * loader.summaryItem.items.
 */
class ProgramListCallback implements RemoteApi.ContentListListener {
    final ProgramListLoader loader;

    ProgramListCallback(ProgramListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onContentListResult(int resultCode, String status, String errorCode, String errorMessage, int totalCount, int pageCount, ArrayList<ScheduleEntry> entries) {
        // Results are dropped silently if the fragment is detached, has no activity, or the device
        // is not ready.
        if (!loader.fragment.isDetached() && loader.fragment.getActivity() != null && loader.fragment.isDeviceReady()) {
            if (resultCode == 1) {
                // Total and next index are stored even for an empty page, e.g. offset 20 and
                // pageCount 10 store 30. An empty page stores the offset unchanged.
                loader.fragment.setProgramTotal(totalCount);
                loader.fragment.setProgramPageIndex(loader.offset + pageCount);
                if (pageCount <= 0) {
                    return;
                }
                // Iterates entries.size(), not pageCount.
                for (int i = 0; i < entries.size(); i++) {
                    RecListFragment2.RecItem recItem = loader.fragment.new RecItem();
                    recItem.entry = entries.get(i);
                    ArrayList<ContentRecord> records = loader.fragment.getDeviceSearchHelper().listRecordsFor(recItem.entry.metadata, 0);
                    // Take the download state from the first record that has one
                    int j = 0;
                    while (j < records.size()) {
                        int id = records.get(j).id;
                        // A record with status 2 sets state 3, progress 100 and an empty message.
                        // Otherwise the first record with a download task supplies its state. With
                        // neither, the RecItem keeps its defaults.
                        if (records.get(j).status == 2) {
                            recItem.contentId = id;
                            recItem.state = 3;
                            recItem.progress = 100;
                            recItem.statusMessage = "";
                            break;
                        } else {
                            DownloadTaskHandler.DownloadTask task = loader.fragment.getDeviceSearchHelper().findTaskById(id);
                            if (task == null) {
                                j++;
                            } else {
                                recItem.contentId = id;
                                recItem.state = task.getState();
                                recItem.progress = task.getProgress();
                                recItem.statusMessage = task.getMessage();
                                break;
                            }
                        }
                    }
                    // Only entries with non-empty extraText and imageUrl are queued for
                    // thumbnails. The queue holds weak references and is locked on itself.
                    if (recItem.entry.extraText != null && !recItem.entry.extraText.isEmpty() && recItem.entry.imageUrl != null && !recItem.entry.imageUrl.isEmpty()) {
                        synchronized (loader.fragment.pendingThumbnailItems) {
                            loader.fragment.pendingThumbnailItems.add(new WeakReference(recItem));
                        }
                    }
                    loader.summaryItem.items.add(recItem);
                }
                // The footer indicator hides once the loaded count equals the page total.
                if (loader.fragment.getProgramLoadedCount() == loader.fragment.getProgramPageTotal()) {
                    loader.fragment.getSummaryFooter().findViewById(R.id.program_loading).setVisibility(8);
                }
                loader.fragment.refreshProgramList(loader.summaryItem);
                // The adapter notify is posted after refreshProgramList has received the summary
                // item.
                loader.fragment.getActivity().runOnUiThread(new NotifyProgramListChangedRunnable(this));
                return;
            }
            // Result 2 shows the failure message and hides the footer. Codes other than 1 and 2
            // are ignored.
            if (resultCode == 2) {
                loader.fragment.showError(null, loader.fragment.getString(R.string.get_SummaryData_list_failed));
                loader.fragment.getActivity().runOnUiThread(new HideProgramLoadingRunnable(this));
            }
        }
    }
}
