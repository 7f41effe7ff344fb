package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import app.epg.model.RecordingInfo;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;

/**
 * Loads the summary thumbnail for item. It either hands a URL request to the worker, or resolves
 * the URL and downloads it directly on this thread.
 */
class ThumbnailLoader implements Runnable {
    final RecListFragment2 fragment;
    final RecordingInfo item;

    ThumbnailLoader(RecListFragment2 fragment, RecordingInfo item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        // The loop runs only while no download runs and the player is idle. Otherwise
        // execution goes straight to the direct fetch below.
        while (!fragment.getDeviceSearchHelper().isDownloading() && !fragment.getRecHelper().isActive()) {
            // Cursor 1 or 3 hands off to the worker and returns. Any cursor other than 1, 2 or 3
            // shows the fallback and clears the flag.
            if (fragment.getPageCursor() == 1 || fragment.getPageCursor() == 3) {
                JSONObject jSONObject = new JSONObject();
                try {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.contentId = item.thumbnailPath;
                    mediaItem.category = "rec";
                    mediaItem.channelId = item.channelId;
                    mediaItem.startTime = AppUtils.formatTokyoTimestamp(item.startMillis);
                    mediaItem.duration = String.valueOf(item.durationSec);
                    // The connection state is JSON carrying the device key under deviceId16.
                    jSONObject.put("deviceId16", fragment.getDeviceKey());
                    fragment.getDownloadHelper().runWhenReady(new ThumbnailUrlRequestRunnable(this, mediaItem, new ConnectionState(jSONObject.toString())));
                    return;
                } catch (Exception e) {
                    fragment.showThumbnailFallback(item.posterPath);
                    fragment.setThumbnailLoading(false);
                    return;
                }
            } else if (fragment.getPageCursor() != 2) {
                fragment.showThumbnailFallback(item.posterPath);
                fragment.setThumbnailLoading(false);
                return;
            } else {
                // Wait and check again while the page cursor is 2
                try {
                    // Each check waits 5 seconds, and an interruption is ignored. If the thumbnail is no
                    // longer wanted after the wait, the fallback is shown and the method
                    // returns.
                    Thread.sleep(5000L);
                } catch (Exception e) {
                }
                if (!fragment.isThumbnailLoading()) {
                    fragment.showThumbnailFallback(item.posterPath);
                    return;
                }
            }
        }
        // Reached only when the loop condition fails, i.e. a download is running or the player is
        // active. The cached URL is used here.
        try {
            MediaItem mediaItem = new MediaItem();
            mediaItem.contentId = item.thumbnailPath;
            mediaItem.category = "rec";
            mediaItem.channelId = item.channelId;
            mediaItem.startTime = AppUtils.formatTokyoTimestamp(item.startMillis);
            mediaItem.duration = String.valueOf(item.durationSec);
            String imageUrl = fragment.getThumbnailHandler().getCachedUrl(mediaItem);
            if (imageUrl != null) {
                try {
                    InputStream openStream = new URL(imageUrl).openStream();
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(openStream);
                        fragment.getActivity().runOnUiThread(new ThumbnailUiRunnable(this, bitmap));
                    } finally {
                        openStream.close();
                    }
                    return;
                } catch (Exception e) {
                    fragment.showThumbnailFallback(item.posterPath);
                }
            } else {
                fragment.showThumbnailFallback(item.posterPath);
            }
            // A null URL or a failed download both fall through to clear the loading flag. Success
            // returns before this.
            fragment.setThumbnailLoading(false);
        } catch (Exception e) {
            fragment.showThumbnailFallback(item.posterPath);
            fragment.setThumbnailLoading(false);
        }
    }
}
