/*
 * Receives the thumbnail lookup result for a FetchThumbnailRequest. A non-null URL starts a new
 * thread running DownloadImageTask. A null URL falls back to the category poster and ends the
 * summary loading state.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.thumbnail.ThumbnailTaskHandler;

class ThumbnailCallback implements ThumbnailTaskHandler.ResultCallback {

    final FetchThumbnailRequest request;

    ThumbnailCallback(FetchThumbnailRequest request) {
        this.request = request;
    }

    @Override
    public void onResult(String url, String resourceId, MediaItem mediaItem, ConnectionState connectionState) {
        if (url != null) {
            // The download runs on its own thread, so this callback returns without waiting for
            // the image.
            new Thread(new DownloadImageTask(this, url)).start();
            return;
        }
        ThumbnailLoadTask loadTask = this.request.loadTask;
        RecListFragment.loadCategoryThumbnail(loadTask.fragment, loadTask.recordingInfo.posterPath);
        RecListFragment.setSummaryLoading(this.request.loadTask.fragment, false);
    }
}
