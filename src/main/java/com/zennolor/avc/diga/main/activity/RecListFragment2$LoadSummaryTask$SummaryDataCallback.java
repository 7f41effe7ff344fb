package com.zennolor.avc.diga.main.activity;

import com.zennolor.avc.diga.moj.R;

import app.epg.model.RecordingInfo;

import app.remote.DigaApiClient;

import java.util.ArrayList;

/**
 * Receives one page of recording summaries for a LoadSummaryTask. It updates the fragment's list,
 * its empty text and its loading indicators.
 */
class RecListFragment2$LoadSummaryTask$SummaryDataCallback implements DigaApiClient.ListResultCallback {
    final RecListFragment2$LoadSummaryTask task;

    RecListFragment2$LoadSummaryTask$SummaryDataCallback(RecListFragment2$LoadSummaryTask object) {
        this.task = object;
    }

    @Override
    public void onResult(int statusCode, String resultCode, String resultMsg, String errorDetail, int totalCount, int receivedCount, ArrayList<RecordingInfo> recordingInfos) {
        // Replies that arrive after the fragment is detached, has no activity, or the device is
        // not ready are dropped without any UI change.
        if (!this.task.fragment.isDetached() && this.task.fragment.getActivity() != null && this.task.fragment.isDeviceReady()) {
            if (statusCode == 1) {
                // resultCode is compared without a null check, so a status 1 reply must carry one.
                if (resultCode.equals("OK")) {
                    RecListFragment2.setTotalCount(this.task.fragment, totalCount);
                    // Loaded count is the page start plus the rows received; for example, start 40
                    // with 20 received gives 60.
                    RecListFragment2.setLoadedCount(this.task.fragment, this.task.startIndex + receivedCount);
                    RecListFragment2.SummaryItem summaryItem;
                    int i;
                    if (receivedCount > 0) {
                        // Iterates over the list itself rather than receivedCount. Every item
                        // starts with an empty children list.
                        for (i = 0; i < recordingInfos.size(); i++) {
                            summaryItem = this.task.fragment.new SummaryItem();
                            summaryItem.recordingInfo = (RecordingInfo) recordingInfos.get(i);
                            summaryItem.children = new ArrayList();
                            RecListFragment2.getSummaryItems(this.task.fragment).add(summaryItem);
                        }
                        // When the page index has reached the page limit there are no further
                        // pages, so the footer indicator is hidden.
                        if (RecListFragment2.getPageLimit(this.task.fragment) == RecListFragment2.getPageIndex(this.task.fragment)) {
                            RecListFragment2.getProgramFooter(this.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
                        }
                        this.task.fragment.getActivity().runOnUiThread(new RecListFragment2$LoadSummaryTask$SummaryDataCallback$RefreshListRunnable(this));
                    }
                    // A total of zero shows the no-content text. A zero-row page with a nonzero
                    // total changes nothing else.
                    if (totalCount == 0) {
                        RecListFragment2.getEmptyText(this.task.fragment).setText(R.string.summarylist_nocontent);
                        RecListFragment2.getEmptyText(this.task.fragment).setVisibility(0);
                        RecListFragment2.getSummaryListView(this.task.fragment).setVisibility(8);
                        RecListFragment2.getSummaryLoadingView(this.task.fragment).setVisibility(4);
                        this.task.fragment.getActivity().runOnUiThread(new RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingAfterEmptyRunnable(this));
                        return;
                    }
                    return;
                }
                // The device's error detail is preferred. The generic failure string is used only
                // when the detail is null or empty.
                if (errorDetail == null || errorDetail.isEmpty()) {
                    RecListFragment2.showErrorDialog(this.task.fragment, null, this.task.fragment.getString(R.string.get_SummaryData_list_failed));
                } else {
                    RecListFragment2.showErrorDialog(this.task.fragment, null, errorDetail);
                }
                // Rows already loaded stay visible. The no-content text appears only when the
                // adapter is empty.
                if (RecListFragment2.getSummaryAdapter(this.task.fragment).getCount() == 0) {
                    RecListFragment2.getEmptyText(this.task.fragment).setText(R.string.summarylist_nocontent);
                    RecListFragment2.getEmptyText(this.task.fragment).setVisibility(0);
                    RecListFragment2.getSummaryListView(this.task.fragment).setVisibility(8);
                }
                RecListFragment2.getSummaryLoadingView(this.task.fragment).setVisibility(4);
                this.task.fragment.getActivity().runOnUiThread(new RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingAfterErrorRunnable(this));
            } else if (statusCode == 3) {
                this.task.fragment.getActivity().runOnUiThread(new RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingOnStatusThreeRunnable(this));
            } else {
                RecListFragment2.showErrorDialog(this.task.fragment, null, this.task.fragment.getString(R.string.get_SummaryData_list_failed));
                if (RecListFragment2.getSummaryAdapter(this.task.fragment).getCount() == 0) {
                    RecListFragment2.getEmptyText(this.task.fragment).setText(R.string.summarylist_nocontent);
                    RecListFragment2.getEmptyText(this.task.fragment).setVisibility(0);
                    RecListFragment2.getSummaryListView(this.task.fragment).setVisibility(8);
                }
                RecListFragment2.getSummaryLoadingView(this.task.fragment).setVisibility(4);
                this.task.fragment.getActivity().runOnUiThread(new RecListFragment2$LoadSummaryTask$SummaryDataCallback$HideLoadingOnUnknownRunnable(this));
            }
        }
    }
}
