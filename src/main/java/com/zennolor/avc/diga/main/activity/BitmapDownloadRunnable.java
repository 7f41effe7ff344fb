/*
 * Fetches and decodes the image at a URL off the UI thread and posts the bitmap to
 * ThumbnailUpdateRunnable on the UI thread. Any exception falls back to the poster image and ends
 * the loading state.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

class BitmapDownloadRunnable implements Runnable {
    final String url;
    final ImageUrlCallback callback;

    BitmapDownloadRunnable(ImageUrlCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            InputStream openStream = new URL(url).openStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(openStream);
                callback.loader.loader.fragment.getActivity().runOnUiThread(new ThumbnailUpdateRunnable(this, bitmap));
            } finally {
                // Closing in finally releases the stream even when decoding or posting throws.
                openStream.close();
            }
        } catch (Exception e) {
            ThumbnailLoader thumbnailLoader = callback.loader.loader;
            thumbnailLoader.fragment.showThumbnailFallback(thumbnailLoader.item.posterPath);
            callback.loader.loader.fragment.setThumbnailLoading(false);
        }
    }
}
