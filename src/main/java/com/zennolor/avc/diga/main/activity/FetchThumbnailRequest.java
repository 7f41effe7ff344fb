/*
 * ThumbnailLoadTask hands this request to the render control. When it runs, it asks the thumbnail
 * handler for the item's thumbnail, and the ThumbnailCallback it passes reaches back through this
 * request to the load task and its fragment.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.ConnectionState;
import app.parse.MediaItem;

class FetchThumbnailRequest implements Runnable {

    final ConnectionState connectionState;
    final MediaItem mediaItem;

    final ThumbnailLoadTask loadTask;

    FetchThumbnailRequest(ThumbnailLoadTask loadTask, MediaItem mediaItem, ConnectionState connectionState) {
        this.loadTask = loadTask;
        this.mediaItem = mediaItem;
        this.connectionState = connectionState;
    }

    @Override
    public void run() {
        RecListFragment.getThumbnailTaskHandler(this.loadTask.fragment).requestThumbnail(this.mediaItem, this.connectionState, new ThumbnailCallback(this));
    }
}
