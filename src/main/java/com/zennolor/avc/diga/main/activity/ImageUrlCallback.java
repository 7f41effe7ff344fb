/*
 * Receives the thumbnail URL lookup result for ThumbnailUrlRequestRunnable. With a URL it starts a
 * thread running BitmapDownloadRunnable; with no URL it shows the poster fallback and ends
 * loading.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.thumbnail.ThumbnailTaskHandler;

class ImageUrlCallback implements ThumbnailTaskHandler.ResultCallback {
    final ThumbnailUrlRequestRunnable loader;

    ImageUrlCallback(ThumbnailUrlRequestRunnable loader) {
        this.loader = loader;
    }

    @Override
    public void onResult(String imageUrl, String detail, MediaItem mediaItem, ConnectionState connectionState) {
        if (imageUrl != null) {
            // A fresh thread keeps the network download off whatever thread delivered this result.
            new Thread(new BitmapDownloadRunnable(this, imageUrl)).start();
            return;
        }
        ThumbnailLoader thumbnailLoader = loader.loader;
        thumbnailLoader.fragment.showThumbnailFallback(thumbnailLoader.item.posterPath);
        loader.loader.fragment.setThumbnailLoading(false);
    }
}
