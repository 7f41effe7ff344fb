/*
 * Requests one page of recordings from the device API. run() passes this page's limit, offset,
 * keyword and sort key, together with the fragment's current device key, search and sort settings,
 * to startCustom, and hands the returned value to the fragment's runRequest. The
 * RecordListCallback it creates reads this loader's fields back when the result arrives, so the
 * offset here sets where the next page index starts.
 */
package com.zennolor.avc.diga.main.activity;

import app.remote.DigaApiClient;

class RecordListLoader implements Runnable {
    final RecListFragment2 fragment;
    final int limit;
    final int offset;
    final String keyword;
    final String sortKey;

    RecordListLoader(RecListFragment2 fragment, int limit, int offset, String keyword, String sortKey) {
        this.fragment = fragment;
        this.limit = limit;
        this.offset = offset;
        this.keyword = keyword;
        this.sortKey = sortKey;
    }

    @Override
    public void run() {
        DigaApiClient remoteApi = fragment.getRecDeviceHelper();
        fragment.runRequest(remoteApi.startCustom(limit, offset, null,
                fragment.getDeviceKey(),
                fragment.getSearchKeyword(),
                keyword,
                sortKey,
                fragment.getSortDirection(),
                fragment.getLastSortOrder(),
                fragment.getSortDateOrder(),
                fragment.getSortChannelOrder(),
                fragment.getSortTitleOrder(),
                fragment.getLastKeyword(),
                fragment.getSortState(),
                new RecordListCallback(this)));
    }
}
