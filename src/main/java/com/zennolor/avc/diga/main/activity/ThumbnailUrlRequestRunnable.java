/*
 * Asks the fragment's thumbnail handler for an image URL for the prepared MediaItem and connection
 * state. ThumbnailLoader queues this runnable through runWhenReady, and ImageUrlCallback receives
 * the result with a link back to this runnable and its loader.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.thumbnail.ThumbnailTaskHandler;

class ThumbnailUrlRequestRunnable implements Runnable {
    final ThumbnailLoader loader;
    final MediaItem mediaItem;
    final ConnectionState connectionState;

    ThumbnailUrlRequestRunnable(ThumbnailLoader loader, MediaItem mediaItem, ConnectionState connectionState) {
        this.loader = loader;
        this.mediaItem = mediaItem;
        this.connectionState = connectionState;
    }

    @Override
    public void run() {
        ThumbnailTaskHandler handler = loader.fragment.getThumbnailHandler();
        handler.requestThumbnail(mediaItem, connectionState, new ImageUrlCallback(this));
    }
}
