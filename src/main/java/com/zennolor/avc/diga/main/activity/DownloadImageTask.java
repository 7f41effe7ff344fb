/*
 * Downloads the thumbnail image at a URL on the thread it runs on and posts the decoded bitmap to
 * the UI thread through ShowImageRunnable. On any exception it falls back to the category poster
 * and ends the summary loading state.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

class DownloadImageTask implements Runnable {

    final ThumbnailCallback callback;
    final String url;

    DownloadImageTask(ThumbnailCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        // Try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream inputStream = new URL(this.url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            this.callback.request.loadTask.fragment.getActivity().runOnUiThread(new ShowImageRunnable(this, bitmap));
        } catch (Exception e) {
            ThumbnailLoadTask loadTask = this.callback.request.loadTask;
            RecListFragment.loadCategoryThumbnail(loadTask.fragment, loadTask.recordingInfo.posterPath);
            RecListFragment.setSummaryLoading(this.callback.request.loadTask.fragment, false);
        }
    }
}
