package com.zennolor.avc.diga.main.activity;

import app.remote.RecordingListing;
import app.remote.RemoteApi;

/**
 * Requests one page for summaryItem's entry, limit items from offset. All listing values are
 * defaults except the sort key and order.
 */
class ProgramListLoader implements Runnable {
    final RecListFragment2 fragment;
    final int limit;
    final int offset;
    final RecListFragment2.SummaryItem summaryItem;
    final String sortKey;
    final String sortOrder;

    ProgramListLoader(RecListFragment2 fragment, int limit, int offset, RecListFragment2.SummaryItem summaryItem, String sortKey, String sortOrder) {
        this.fragment = fragment;
        this.limit = limit;
        this.offset = offset;
        this.summaryItem = summaryItem;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    @Override
    public void run() {
        RemoteApi remoteApi = fragment.getRecDeviceHelper();
        // The result arrives in ProgramListCallback, which reads offset and summaryItem back from
        // this loader.
        fragment.runRequest(remoteApi.startCustom(limit, offset, summaryItem.item.entry, fragment.getDeviceKey(), RecordingListing.defaultDeviceId, sortKey, sortOrder, RecordingListing.defaultTitle, RecordingListing.defaultChannelType, RecordingListing.defaultMylabelId, RecordingListing.defaultPlay, RecordingListing.defaultGenre, RecordingListing.defaultSortMode, RecordingListing.searchModeZero, new ProgramListCallback(this)));
    }
}
